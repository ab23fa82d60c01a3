/*
 * Passes a completed metadata download for one AudioItem, with the outer activity, to access$3300.
 * An error message is kept only for selected codes.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580875379_4495bde13a_TrackDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audioplayer_1580875379_4495bde13a outer;
    final AudioItem item;

    Audioplayer_1580875379_4495bde13a_TrackDownloadListener(Audioplayer_1580875379_4495bde13a this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult res) {
        Audioplayer_1580875379_4495bde13a.access$3300(outer, item, res);
    }

    @Override
    public final void onError(String sig, int err) {
        // Only -3 and -1 set downloadError; any other code leaves it unchanged.
        if (err == -3 || err == -1) {
            outer.downloadError = sig;
        }
    }
}

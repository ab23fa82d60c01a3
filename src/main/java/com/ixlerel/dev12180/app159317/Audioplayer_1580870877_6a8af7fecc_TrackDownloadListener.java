/*
 * Download listener tied to one AudioItem. Results go to the activity's access$3300 together with
 * that item. Errors with code -3 or -1 are kept in downloadError.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580870877_6a8af7fecc_TrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1580870877_6a8af7fecc activity;
    final AudioItem item;

    Audioplayer_1580870877_6a8af7fecc_TrackDownloadListener(Audioplayer_1580870877_6a8af7fecc audioplayer_1580870877_6a8af7fecc, AudioItem audioItem) {
        this.activity = audioplayer_1580870877_6a8af7fecc;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The captured item ties each result to the item this listener was created for.
        Audioplayer_1580870877_6a8af7fecc.access$3300(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message in downloadError. Every other error code is
        // ignored here.
        if (i == -3 || i == -1) {
            this.activity.downloadError = str;
        }
    }
}

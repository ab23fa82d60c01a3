/*
 * Sends a MetadataFetchTask result for one AudioItem to the player through access$3300. On an
 * error it may keep the returned HTML in lastBadHtml.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audioplayer owner;
    final AudioItem audioItem;

    Audioplayer_TrackDownloadListener(Audioplayer player, AudioItem item) {
        this.owner = player;
        this.audioItem = item;
    }

    @Override
    public final void onSuccess(DownloadResult result) {
        Audioplayer.access$3300(this.owner, this.audioItem, result);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 store the HTML. Any other error leaves lastBadHtml as it was.
        if(code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }

    }
}

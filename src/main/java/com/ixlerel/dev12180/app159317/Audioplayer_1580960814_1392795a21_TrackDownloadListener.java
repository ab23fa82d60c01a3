/*
 * Passes the result of a MetadataDownloader download for one AudioItem back to the player.
 * Downloaded metadata goes to access$3300 together with the item, and a failure may keep its text
 * in lastError.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580960814_1392795a21_TrackDownloadListener implements MetadataDownloader.DownloadListener {
    final Audioplayer_1580960814_1392795a21 outer;
    final AudioItem item;

    Audioplayer_1580960814_1392795a21_TrackDownloadListener(Audioplayer_1580960814_1392795a21 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackMetadata) {
        Audioplayer_1580960814_1392795a21.access$3300(outer, item, trackMetadata);
    }

    @Override
    public final void onFailure(String str, int i) {
        // Only codes -3 and -1 store the text. Other failures are dropped without any effect.
        if (i == -3 || i == -1) {
            outer.lastError = str;
        }
    }
}

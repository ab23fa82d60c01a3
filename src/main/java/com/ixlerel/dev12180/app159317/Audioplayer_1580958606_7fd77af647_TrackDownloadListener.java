/*
 * Handles a playlist lookup for one AudioItem. Metadata goes with the item to the static
 * prepareTrackInfo, and the error path keeps the HTML only for certain ids.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580958606_7fd77af647_TrackDownloadListener implements RemoteInfoTask2.PlaylistListener {
    final Audioplayer_1580958606_7fd77af647 player;
    final AudioItem item;

    Audioplayer_1580958606_7fd77af647_TrackDownloadListener(Audioplayer_1580958606_7fd77af647 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(String playlisthtml, int playlistid) {
        // Only -3 and -1 store playlisthtml in lastBadHtml; other values are ignored.
        if ((playlistid == -3) || (playlistid == -1)) {
            this.player.lastBadHtml = playlisthtml;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audioplayer_1580958606_7fd77af647.prepareTrackInfo(this.player, this.item, trackmetadata);
    }
}

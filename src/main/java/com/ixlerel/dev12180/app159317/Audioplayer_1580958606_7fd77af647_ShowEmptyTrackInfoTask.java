/*
 * Shows dialog 2 for an AudioItem without fetched metadata. Dialog 3 is removed and the static
 * resetTrackInfoState and hideRefreshSpinner run first. Then the item's title and description are
 * stored, artist, album, year and trackInfoShoutcast become empty strings, and
 * refreshTrackInfoViews runs before showingTrackInfo is set.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580958606_7fd77af647_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580958606_7fd77af647 player;
    final AudioItem item;

    Audioplayer_1580958606_7fd77af647_ShowEmptyTrackInfoTask(Audioplayer_1580958606_7fd77af647 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1580958606_7fd77af647.resetTrackInfoState(this.player);
        // hideRefreshSpinner runs here before the fields are filled.
        Audioplayer_1580958606_7fd77af647.hideRefreshSpinner(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1580958606_7fd77af647.refreshTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}

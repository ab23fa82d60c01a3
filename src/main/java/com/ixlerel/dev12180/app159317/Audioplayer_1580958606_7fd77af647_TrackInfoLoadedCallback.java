/*
 * Fills the player's track info fields for one AudioItem from a loaded TrackInfo, then shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580958606_7fd77af647_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580958606_7fd77af647 player;
    final AudioItem item;

    Audioplayer_1580958606_7fd77af647_TrackInfoLoadedCallback(Audioplayer_1580958606_7fd77af647 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.player.removeDialog(3);
        Audioplayer_1580958606_7fd77af647.resetTrackInfoState(this.player);
        this.player.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog.
        if (trackinfo == null) {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        } else {
            this.player.trackInfoArtist = trackinfo.artist;
            this.player.trackInfoAlbum = trackinfo.album;
            this.player.trackInfoYear = trackinfo.year;
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1580958606_7fd77af647.refreshTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        // hideRefreshSpinner runs after showingTrackInfo is set, just before dialog 2 is shown.
        Audioplayer_1580958606_7fd77af647.hideRefreshSpinner(this.player);
        this.player.showDialog(2);
    }
}

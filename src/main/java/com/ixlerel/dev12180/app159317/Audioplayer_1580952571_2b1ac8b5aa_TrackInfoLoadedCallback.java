/*
 * Fills the activity's track info fields for one AudioItem when a TrackInfo arrives, then shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580952571_2b1ac8b5aa_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580952571_2b1ac8b5aa activity;
    final AudioItem item;

    Audioplayer_1580952571_2b1ac8b5aa_TrackInfoLoadedCallback(com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields are refreshed and showingTrackInfo is set,
        // right before showDialog(2).
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}

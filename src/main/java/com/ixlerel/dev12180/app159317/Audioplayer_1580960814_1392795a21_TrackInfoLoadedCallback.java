/*
 * Fills the player's trackInfo fields for one AudioItem from a loaded TrackInfo, then opens dialog
 * 2. The title and location always come from the item, and the comment is always empty. Artist,
 * album and genre come from the TrackInfo.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580960814_1392795a21_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580960814_1392795a21 outer;
    final AudioItem item;

    Audioplayer_1580960814_1392795a21_TrackInfoLoadedCallback(Audioplayer_1580960814_1392795a21 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // 3: progress dialog, 2: track info dialog
        outer.removeDialog(3);
        Audioplayer_1580960814_1392795a21.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog. Artist, album and genre are set to empty
        // strings instead of being read from it.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Audioplayer_1580960814_1392795a21.access$5100(outer);
        outer.trackInfoRequested = true;
        // access$5500 runs here only after trackInfoRequested is set. The empty-info task calls it
        // before any field is filled.
        Audioplayer_1580960814_1392795a21.access$5500(outer);
        outer.showDialog(2);
    }
}

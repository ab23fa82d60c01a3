/*
 * Callback tied to one audio item. The item supplies the title and description, and the loaded
 * TrackInfo, when present, supplies artist, album and year.
 */
package com.ixlerel.dev12180.app159317;

/**
 * Fills the player's track info fields from loaded metadata, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer owner;
    final AudioItem audioItem;

    Audioplayer_TrackInfoLoadedCallback(Audioplayer player, AudioItem item) {
        this.owner = player;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer.access$5300(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo turns artist, album and year into empty strings instead of keeping an
        // earlier item's values.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is cleared whatever was loaded.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audioplayer.access$5100(this.owner);
        // Set before showDialog(2), so the flag is true when the dialog appears.
        this.owner.showingTrackInfo = true;
        Audioplayer.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

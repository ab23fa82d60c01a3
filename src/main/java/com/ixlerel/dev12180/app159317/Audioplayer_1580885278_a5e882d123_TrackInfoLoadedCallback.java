/*
 * Fills the activity's info fields for one AudioItem when a TrackInfo arrives, then shows dialog
 * 2. The item gives title and description. The TrackInfo gives artist, album and genre, which
 * become empty strings when it is null. infoComment is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580885278_a5e882d123_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580885278_a5e882d123 outer;
    final AudioItem audioItem;

    Audioplayer_1580885278_a5e882d123_TrackInfoLoadedCallback(Audioplayer_1580885278_a5e882d123 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1580885278_a5e882d123.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null TrackInfo still goes on to dialog 2, carrying only the item's values.
        if (trackInfo == null) {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        } else {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1580885278_a5e882d123.access$5100(this.outer);
        this.outer.trackInfoAvailable = true;
        // Here access$5500 runs after the flag is set.
        Audioplayer_1580885278_a5e882d123.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}

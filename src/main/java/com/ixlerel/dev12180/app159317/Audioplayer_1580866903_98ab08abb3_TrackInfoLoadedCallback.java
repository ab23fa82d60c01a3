/*
 * Callback that shows loaded TrackInfo for one AudioItem. It removes dialog id 3, calls
 * access$5300, and fills the info fields with title and path from the item and artist, album and
 * genre from the info. It then calls access$5100, sets infoRequested, calls access$5500 and shows
 * dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580866903_98ab08abb3_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audioplayer_1580866903_98ab08abb3 audioplayer;
    final AudioItem item;

    Audioplayer_1580866903_98ab08abb3_TrackInfoLoadedCallback(final Audioplayer_1580866903_98ab08abb3 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1580866903_98ab08abb3.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null info gives empty artist, album and genre.
        if (info != null) {
            this.audioplayer.infoArtist = info.artist;
            this.audioplayer.infoAlbum = info.album;
            this.audioplayer.infoGenre = info.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        // Comment is always blanked here, whatever the info holds.
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1580866903_98ab08abb3.access$5100(this.audioplayer);
        this.audioplayer.infoRequested = true;
        Audioplayer_1580866903_98ab08abb3.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }

}

/*
 * Fills the outer activity's track fields for one AudioItem when a TrackInfo arrives, then shows
 * dialog 2. Location and description come from the item. Title, artist and album come from the
 * TrackInfo, or become empty strings when it is null. trackComment is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580875379_4495bde13a_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audioplayer_1580875379_4495bde13a outer;
    final AudioItem item;

    Audioplayer_1580875379_4495bde13a_TrackInfoLoadedCallback(Audioplayer_1580875379_4495bde13a this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1580875379_4495bde13a.access$5300(this.outer);
        this.outer.trackLocation = this.item.location;
        // The title comes from the TrackInfo here, so a null TrackInfo leaves it empty while
        // location is still set.
        if (info != null) {
            this.outer.trackTitle = info.title;
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
        } else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;

        Audioplayer_1580875379_4495bde13a.access$5100(this.outer);
        this.outer.trackInfoAvailable = true;
        Audioplayer_1580875379_4495bde13a.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}

/*
 * Shows dialog 2 for an AudioItem without fetched metadata. After dialog 3 is removed and
 * access$5300 and access$5500 run, only the item's title and description are kept. Artist, album,
 * genre and comment become empty strings, and access$5100 runs before trackInfoAvailable is set.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580885278_a5e882d123_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580885278_a5e882d123 outer;
    final AudioItem audioItem;

    Audioplayer_1580885278_a5e882d123_ShowEmptyTrackInfoTask(Audioplayer_1580885278_a5e882d123 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1580885278_a5e882d123.access$5300(this.outer);
        // Unlike the TrackInfoLoadedCallback, access$5500 runs here before the info fields are filled and before
        // trackInfoAvailable is set.
        Audioplayer_1580885278_a5e882d123.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audioplayer_1580885278_a5e882d123.access$5100(this.outer);
        // The flag is set only once the fields are filled and access$5100 has run.
        this.outer.trackInfoAvailable = true;
        this.outer.showDialog(2);
    }
}

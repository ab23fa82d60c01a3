/*
 * Shows dialog 2 for an AudioItem whose metadata is unavailable. After dialog 3 is removed and
 * access$5300 and access$5500 run, it stores the item's location and description and sets title,
 * artist, album and comment to empty strings.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580875379_4495bde13a_ShowEmptyTrackInfoTask implements Runnable {

    final Audioplayer_1580875379_4495bde13a outer;
    final AudioItem item;

    Audioplayer_1580875379_4495bde13a_ShowEmptyTrackInfoTask(Audioplayer_1580875379_4495bde13a this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1580875379_4495bde13a.access$5300(this.outer);
        Audioplayer_1580875379_4495bde13a.access$5500(this.outer);
        this.outer.trackLocation = this.item.location;
        this.outer.trackTitle = "";
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        Audioplayer_1580875379_4495bde13a.access$5100(this.outer);
        // trackInfoAvailable is set only after access$5100 has run on the filled fields.
        this.outer.trackInfoAvailable = true;
        this.outer.showDialog(2);
    }
}

/*
 * Runnable that opens dialog 2 for one AudioItem when no metadata is available. The title and
 * description come from the item, and artist, album, year and trackInfoShoutcast are set to empty
 * strings.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer owner;
    final AudioItem audioItem;

    Audioplayer_ShowEmptyTrackInfoTask(Audioplayer player, AudioItem item) {
        this.owner = player;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer.access$5300(this.owner);
        Audioplayer.access$5500(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audioplayer.access$5100(this.owner);
        // showingTrackInfo is raised only after every field is set, and just before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

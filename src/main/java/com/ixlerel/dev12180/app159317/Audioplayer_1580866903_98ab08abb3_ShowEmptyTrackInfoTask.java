/*
 * Runnable that opens dialog 2 for an item without fetched details, after closing dialog 3 and
 * calling access$5300 and access$5500 on the player.
 */
package com.ixlerel.dev12180.app159317;

/**
 * Fills the info fields for one item without track info: only title and path are set, the rest are
 * blank.
 */
final class Audioplayer_1580866903_98ab08abb3_ShowEmptyTrackInfoTask implements Runnable {

    final Audioplayer_1580866903_98ab08abb3 audioplayer;
    final AudioItem item;

    Audioplayer_1580866903_98ab08abb3_ShowEmptyTrackInfoTask(final Audioplayer_1580866903_98ab08abb3 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1580866903_98ab08abb3.access$5300(this.audioplayer);
        Audioplayer_1580866903_98ab08abb3.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        // Genre and comment are cleared as well, so values from an earlier item do not show in the
        // dialog.
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1580866903_98ab08abb3.access$5100(this.audioplayer);
        // infoRequested is set just before showDialog(2), after access$5100 has run with the new
        // field values.
        this.audioplayer.infoRequested = true;
        this.audioplayer.showDialog(2);
    }

}

/*
 * Runnable that opens dialog 2 for one AudioItem when no metadata is available. Only the title and
 * location come from the item, and the other four trackInfo fields are set to empty strings. run
 * fills all these fields before trackInfoRequested is raised and showDialog(2) is called.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580960814_1392795a21_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580960814_1392795a21 outer;
    final AudioItem item;

    Audioplayer_1580960814_1392795a21_ShowEmptyTrackInfoTask(Audioplayer_1580960814_1392795a21 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // 3: progress dialog, 2: track info dialog
        outer.removeDialog(3);
        // Unlike the loaded-info callback, this task calls access$5500 before the fields are
        // filled rather than after.
        Audioplayer_1580960814_1392795a21.access$5300(outer);
        Audioplayer_1580960814_1392795a21.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Audioplayer_1580960814_1392795a21.access$5100(outer);
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }
}

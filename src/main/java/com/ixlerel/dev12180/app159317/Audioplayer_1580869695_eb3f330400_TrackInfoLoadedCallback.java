/*
 * Callback tied to one AudioItem and its activity. When track info arrives, it removes dialog 3
 * and fills the activity's info fields from the item and the info. It then sets
 * infoDialogRequested and shows dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580869695_eb3f330400_TrackInfoLoadedCallback
implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1580869695_eb3f330400 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed first, then the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1580869695_eb3f330400.access$5300(outer);
        AudioItem audioitem = item;
        outer.infoTitle = audioitem.title;
        // A null trackinfo still opens dialog 2. In that case artist, album and year are blanked
        // instead.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Genre is always cleared, even when track info is present.
        outer.infoGenre = "";
        // Like the title, the description comes from the item whatever trackinfo holds.
        outer.infoDescription = audioitem.description;
        Audioplayer_1580869695_eb3f330400.access$5100(outer);
        outer.infoDialogRequested = true;
        Audioplayer_1580869695_eb3f330400.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1580869695_eb3f330400_TrackInfoLoadedCallback(Audioplayer_1580869695_eb3f330400 mainactivity, AudioItem audioitem) {
        outer = mainactivity;
        item = audioitem;
    }
}

/*
 * Runnable that shows dialog id 2 for an AudioItem without fetched metadata. It first removes
 * dialog id 3 and calls access$5300 and access$5500. It then copies title and description from the
 * item, blanks artist, album, year and genre, calls access$5100 and sets infoDialogRequested.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580869695_eb3f330400_ShowEmptyTrackInfoTask
implements Runnable
{

    final AudioItem item;
    final Audioplayer_1580869695_eb3f330400 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1580869695_eb3f330400.access$5300(outer);
        Audioplayer_1580869695_eb3f330400.access$5500(outer);
        AudioItem audioitem = item;
        outer.infoTitle = audioitem.title;
        // These empty strings overwrite values from any earlier track.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoGenre = "";
        outer.infoDescription = audioitem.description;
        Audioplayer_1580869695_eb3f330400.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }

    Audioplayer_1580869695_eb3f330400_ShowEmptyTrackInfoTask(Audioplayer_1580869695_eb3f330400 mainactivity, AudioItem audioitem)
    {
        outer = mainactivity;
        item = audioitem;
    }
}

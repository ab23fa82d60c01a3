/*
 * Runnable that shows dialog id 2 for an AudioItem without fetched metadata. It removes dialog id
 * 3 and calls two player helpers. It then fills trackInfoTitle and trackInfoDescription from the
 * item, blanks the other track-info fields and sets showingTrackInfo.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580782990_fbf2eb3d0e_ShowEmptyTrackInfoTask
    implements Runnable
{
    final Audioplayer_1580782990_fbf2eb3d0e player;
    final AudioItem item;

    Audioplayer_1580782990_fbf2eb3d0e_ShowEmptyTrackInfoTask(Audioplayer_1580782990_fbf2eb3d0e player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        Audioplayer_1580782990_fbf2eb3d0e.access$5300(player);
        Audioplayer_1580782990_fbf2eb3d0e.access$5500(player);
        player.trackInfoTitle = item.title;
        // Empty strings overwrite any values left from a previously shown track.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1580782990_fbf2eb3d0e.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

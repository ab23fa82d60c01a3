/*
 * Callback that shows fetched TrackInfo for one AudioItem. It removes dialog id 3, calls
 * access$5300 and fills the player's track-info fields. It then calls access$5100, sets
 * showingTrackInfo, calls access$5500 and shows dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580782990_fbf2eb3d0e_TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audioplayer_1580782990_fbf2eb3d0e player;
    final AudioItem item;

    Audioplayer_1580782990_fbf2eb3d0e_TrackInfoLoadedCallback(Audioplayer_1580782990_fbf2eb3d0e player, AudioItem item)
    {
      this.player = player;
      this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      player.removeDialog(3);
      Audioplayer_1580782990_fbf2eb3d0e.access$5300(player);
      player.trackInfoTitle = item.title;
      // A null trackInfo leaves artist, album and year as empty strings.
      if (trackInfo != null) {
        player.trackInfoArtist = trackInfo.artist;
        player.trackInfoAlbum = trackInfo.album;
        player.trackInfoYear = trackInfo.year;
      } else {
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
      }
      // Shoutcast is always blanked here; only the item supplies title and description.
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      Audioplayer_1580782990_fbf2eb3d0e.access$5100(player);
      player.showingTrackInfo = true;
      Audioplayer_1580782990_fbf2eb3d0e.access$5500(player);
      player.showDialog(2);
    }
}

/*
 * Fills the activity's track info fields for one AudioItem from a loaded TrackInfo, then shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580878115_47bfc750c2_TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audioplayer_1580878115_47bfc750c2 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$audioItem.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    // updateTrackInfoDisplay runs after showingTrackInfo is set, right before dialog 2.
    this$0.updateTrackInfoDisplay();
    this$0.showDialog(2);
  }

  Audioplayer_1580878115_47bfc750c2_TrackInfoLoadedCallback(Audioplayer_1580878115_47bfc750c2 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}

/*
 * Shows dialog 2 for an AudioItem without fetched metadata, keeping only its title and description
 * and emptying artist, album, year and trackInfoShoutcast. Dialog 3 is removed, and resetTrackInfo
 * and updateTrackInfoDisplay run before the fields are set. refreshTrackInfoViews then runs on
 * those fields before showingTrackInfo is set.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580878115_47bfc750c2_ShowEmptyTrackInfoTask
  implements Runnable
{

  final Audioplayer_1580878115_47bfc750c2 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.updateTrackInfoDisplay();
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audioplayer_1580878115_47bfc750c2_ShowEmptyTrackInfoTask(Audioplayer_1580878115_47bfc750c2 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}

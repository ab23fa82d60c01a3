/*
 * Forwards a finished download for one AudioItem to showTrackInfo, and stores the error text for
 * certain codes.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580878115_47bfc750c2_TrackDownloadListener implements MetadataFetchTask.DownloadListener {

  final Audioplayer_1580878115_47bfc750c2 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this$0.showTrackInfo(val$audioItem, result);
  }

  @Override
  public final void onDownloadError(String html, int error)
  {
    // The nested checks return for any code other than -3 or -1, so only those two codes reach the
    // assignment to lastBadHtml.
    if (error != -3)
      if (error != -1)
        return;
    this$0.lastBadHtml = html;
  }

  Audioplayer_1580878115_47bfc750c2_TrackDownloadListener(Audioplayer_1580878115_47bfc750c2 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}

/*
 * Download listener bound to one AudioItem. A finished download goes with that item to
 * access$3300, and a status message is kept only for codes -3 and -1.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580782990_fbf2eb3d0e_TrackDownloadListener
    implements Downloader.DownloadListener
{
    final Audioplayer_1580782990_fbf2eb3d0e player;
    final AudioItem item;

    Audioplayer_1580782990_fbf2eb3d0e_TrackDownloadListener(Audioplayer_1580782990_fbf2eb3d0e player, AudioItem item)
    {
      this.player = player;
      this.item = item;
    }

    @Override
    public void onDownloadFinished(DownloadResult downloadResult) {
      Audioplayer_1580782990_fbf2eb3d0e.access$3300(player, item, downloadResult);
    }

    @Override
    public void onDownloadStatus(String message, int resultCode) {
      // Any other code leaves lastBadHtml unchanged.
      if ((resultCode == -3) || (resultCode == -1)) {
        player.lastBadHtml = message;
      }
    }
}

/*
 * DownloadListener bound to one AudioItem. A completed download is forwarded with the item to
 * showTrackInfo, and content reported with status -3 or -1 is kept in lastBadHtml; other statuses
 * are ignored.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580798188_3c25a9d25c_TrackDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audioplayer_1580798188_3c25a9d25c this$0;
   final AudioItem val$audioItem;

   Audioplayer_1580798188_3c25a9d25c_TrackDownloadListener(Audioplayer_1580798188_3c25a9d25c activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onDownloadComplete(DownloadResult result) {
      // The item passed on is the one given at construction, not one taken from the result.
      this.this$0.showTrackInfo(this.val$audioItem, result);
   }

   @Override
   public final void onDownloadStatus(String content, int status) {
      // Remember the content returned together with status -1 or -3
      if(status == -3 || status == -1) {
         this.this$0.lastBadHtml = content;
      }

   }
}

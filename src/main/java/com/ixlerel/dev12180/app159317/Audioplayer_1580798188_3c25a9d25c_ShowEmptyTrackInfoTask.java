/*
 * Runnable that shows dialog id 2 for an AudioItem when no metadata is available. It removes
 * dialog id 3 and calls resetTrackInfo and prepareTrackInfo before writing the fields. It calls
 * refreshTrackInfoViews only after every field is written.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580798188_3c25a9d25c_ShowEmptyTrackInfoTask implements Runnable {
   final Audioplayer_1580798188_3c25a9d25c this$0;
   final AudioItem val$audioItem;

   Audioplayer_1580798188_3c25a9d25c_ShowEmptyTrackInfoTask(Audioplayer_1580798188_3c25a9d25c activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfo();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // All metadata fields are blanked; title and description come from the item.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}

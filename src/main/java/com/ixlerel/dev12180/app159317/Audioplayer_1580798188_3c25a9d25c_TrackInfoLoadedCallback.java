/*
 * Callback that shows fetched TrackInfo for one AudioItem. It removes dialog id 3, calls
 * resetTrackInfo, fills the track-info fields, calls refreshTrackInfoViews and sets
 * showingTrackInfo. It then calls prepareTrackInfo and shows dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580798188_3c25a9d25c_TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audioplayer_1580798188_3c25a9d25c this$0;
   final AudioItem val$audioItem;

   Audioplayer_1580798188_3c25a9d25c_TrackInfoLoadedCallback(Audioplayer_1580798188_3c25a9d25c activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // A null trackInfo gives empty artist, album and year instead of a failure.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      // Here prepareTrackInfo runs after the fields are set, whereas the empty-info task runs it
      // before them.
      this.this$0.prepareTrackInfo();
      this.this$0.showDialog(2);
   }
}

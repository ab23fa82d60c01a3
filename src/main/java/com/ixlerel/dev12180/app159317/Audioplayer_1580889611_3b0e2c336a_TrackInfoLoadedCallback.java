/*
 * Fills the activity's track info fields for one AudioItem when a TrackInfo is received, then
 * shows dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580889611_3b0e2c336a_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580889611_3b0e2c336a this$0;
    final AudioItem val$item;

    Audioplayer_1580889611_3b0e2c336a_TrackInfoLoadedCallback(Audioplayer_1580889611_3b0e2c336a audioplayer_1580889611_3b0e2c336a, AudioItem audioItem) {
        this.this$0 = audioplayer_1580889611_3b0e2c336a;
        this.val$item = audioItem;
    }

    @Override // com.ixlerel.dev12180.app159317.TrackInfoCallback
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetPlaybackDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog with the item's title and description.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        // stopTrackInfoLoading runs after showingTrackInfo is set.
        this.this$0.stopTrackInfoLoading();
        this.this$0.showDialog(2);
    }
}

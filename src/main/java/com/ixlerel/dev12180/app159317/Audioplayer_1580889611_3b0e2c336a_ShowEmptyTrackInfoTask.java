/*
 * Shows dialog 2 for an AudioItem without fetched metadata. Dialog 3 is removed and
 * resetPlaybackDisplay and stopTrackInfoLoading run. Then the item's title and description are
 * stored, and artist, album, year and trackInfoShoutcast become empty strings.
 * refreshTrackInfoFields runs before showingTrackInfo is set.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580889611_3b0e2c336a_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580889611_3b0e2c336a this$0;
    final AudioItem val$item;

    Audioplayer_1580889611_3b0e2c336a_ShowEmptyTrackInfoTask(Audioplayer_1580889611_3b0e2c336a audioplayer_1580889611_3b0e2c336a, AudioItem audioItem) {
        this.this$0 = audioplayer_1580889611_3b0e2c336a;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetPlaybackDisplay();
        // Unlike the TrackInfoLoadedCallback, loading is stopped before the fields are filled.
        this.this$0.stopTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        // The flag is set only after the fields are filled and refreshed.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

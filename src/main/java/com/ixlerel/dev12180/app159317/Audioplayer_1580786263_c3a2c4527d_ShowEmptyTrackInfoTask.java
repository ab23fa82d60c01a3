/*
 * Runnable that opens the track-info dialog for an item with no fetched details: only the item's
 * title and description fill the fields, and artist, album, year and shoutcast are blanked.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580786263_c3a2c4527d_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580786263_c3a2c4527d this$0;
    final AudioItem val$item;

    Audioplayer_1580786263_c3a2c4527d_ShowEmptyTrackInfoTask(Audioplayer_1580786263_c3a2c4527d this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelPendingTrackInfo();
        this.this$0.hideProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views are refreshed only after all six fields are set, so none of them shows a value
        // from an earlier item.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

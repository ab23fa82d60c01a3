/*
 * Callback that shows fetched TrackInfo for one AudioItem. It removes dialog id 3, calls
 * cancelPendingTrackInfo, and copies title and description from the item and artist, album and
 * year from the info. It calls refreshTrackInfoViews only after the fields are set, then sets
 * showingTrackInfo and shows dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580786263_c3a2c4527d_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580786263_c3a2c4527d this$0;
    final AudioItem val$item;

    Audioplayer_1580786263_c3a2c4527d_TrackInfoLoadedCallback(Audioplayer_1580786263_c3a2c4527d this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info is not an error: the three metadata fields become empty strings.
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
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideProgressDialog();
        this.this$0.showDialog(2);
    }
}

/*
 * Callback tied to one AudioItem that turns fetched track info into the activity's track fields
 * and shows dialog 2. The url and description come from the item, title, artist and album come
 * from the info, and the comment is blanked.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580870877_6a8af7fecc_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580870877_6a8af7fecc activity;
    final AudioItem item;

    Audioplayer_1580870877_6a8af7fecc_TrackInfoLoadedCallback(Audioplayer_1580870877_6a8af7fecc audioplayer_1580870877_6a8af7fecc, AudioItem audioItem) {
        this.activity = audioplayer_1580870877_6a8af7fecc;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1580870877_6a8af7fecc.access$5300(this.activity);
        this.activity.trackUrl = this.item.url;
        // Null info still opens dialog 2, with title, artist and album blank so values from an
        // earlier track do not remain.
        if (trackInfo != null) {
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1580870877_6a8af7fecc.access$5100(this.activity);
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.activity.trackInfoShown = true;
        Audioplayer_1580870877_6a8af7fecc.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

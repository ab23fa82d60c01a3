/*
 * Runnable for when no track info is available. It removes dialog 3 and sets the activity's url
 * and description from the item, with title, artist, album and comment blank. It then sets
 * trackInfoShown and shows dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580870877_6a8af7fecc_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580870877_6a8af7fecc activity;
    final AudioItem item;

    Audioplayer_1580870877_6a8af7fecc_ShowEmptyTrackInfoTask(Audioplayer_1580870877_6a8af7fecc audioplayer_1580870877_6a8af7fecc, AudioItem audioItem) {
        this.activity = audioplayer_1580870877_6a8af7fecc;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580870877_6a8af7fecc.access$5300(this.activity);
        // Same steps as the track-info callback, but with no track info, and access$5500 runs
        // before the fields are filled rather than after.
        Audioplayer_1580870877_6a8af7fecc.access$5500(this.activity);
        // Each field is set here, so no value from a previously shown track reaches dialog 2.
        this.activity.trackUrl = this.item.url;
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1580870877_6a8af7fecc.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        // Shown last, once every track field and the flag are set.
        this.activity.showDialog(2);
    }
}

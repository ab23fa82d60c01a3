/*
 * Runnable that replaces dialog 3 with dialog 2 for one audio item when no track metadata is
 * available. It fills the activity's title and description from the item and blanks every other
 * track-info field.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580952571_2b1ac8b5aa_ShowEmptyTrackInfoTask implements Runnable {
    final Audioplayer_1580952571_2b1ac8b5aa activity;
    final AudioItem item;

    Audioplayer_1580952571_2b1ac8b5aa_ShowEmptyTrackInfoTask(com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Same result as a null trackInfo, but prepareTrackInfoDialog runs before the fields are
     * filled. refreshTrackInfo then applies them.
     */
    @Override
    public final void run() {
        // removeDialog drops the managed dialog, so a later showDialog(3) builds it afresh.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

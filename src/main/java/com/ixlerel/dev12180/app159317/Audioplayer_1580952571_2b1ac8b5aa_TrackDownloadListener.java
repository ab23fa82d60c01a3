/*
 * Listener bound to one audio item. It passes a metadata result with that item to the activity,
 * and may record an error's text.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580952571_2b1ac8b5aa_TrackDownloadListener implements RemoteInfoTask2.PlaylistListener {
    final com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa activity;
    final AudioItem item;

    Audioplayer_1580952571_2b1ac8b5aa_TrackDownloadListener(com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata obj) {
        // The item captured at construction goes with the metadata, so the result stays tied to
        // the requested item.
        this.activity.showTrackInfo(this.item, obj);
    }

    /**
     * Only codes -3 and -1 keep the text as lastBadHtml. Other error codes are ignored.
     */
    @Override
    public final void onError(String str, int i) {
        if ((i == -3) || (i == -1)) {
            this.activity.lastBadHtml = str;
        }
    }
}

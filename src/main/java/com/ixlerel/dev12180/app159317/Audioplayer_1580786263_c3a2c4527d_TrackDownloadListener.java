/*
 * PlaylistListener bound to one AudioItem. A fetch result is passed with the item to the
 * activity's showTrackInfo, and on error the body is saved in lastBadHtml for codes -3 and -1.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580786263_c3a2c4527d_TrackDownloadListener implements TrackMetadataFetcher.PlaylistListener {
    final Audioplayer_1580786263_c3a2c4527d this$0;
    final AudioItem val$item;

    Audioplayer_1580786263_c3a2c4527d_TrackDownloadListener(Audioplayer_1580786263_c3a2c4527d this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetchResult(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onFetchError(String body, int errorCode) {
        // Codes -3 and -1 share one branch; every other code returns without effect.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = body;
                return;
            default:
                return;
        }
    }
}

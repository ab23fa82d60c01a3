/*
 * Handles a metadata download for one AudioItem. A downloaded TrackMetadata is handed with the
 * item to showTrackInfo on the activity. An error keeps the page content only for certain codes.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580889611_3b0e2c336a_TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audioplayer_1580889611_3b0e2c336a this$0;
    final AudioItem val$item;

    Audioplayer_1580889611_3b0e2c336a_TrackDownloadListener(Audioplayer_1580889611_3b0e2c336a audioplayer_1580889611_3b0e2c336a, AudioItem audioItem) {
        this.this$0 = audioplayer_1580889611_3b0e2c336a;
        this.val$item = audioItem;
    }

    @Override // com.ixlerel.dev12180.app159317.MetadataFetchTask.DownloadListener
    public final void onMetadataDownloaded(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override // com.ixlerel.dev12180.app159317.MetadataFetchTask.DownloadListener
    public final void onDownloadError(String pageContent, int errorCode) {
        // Only -3 and -1 copy pageContent into lastBadHtml. Any other code is ignored and a
        // previous value stays.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = pageContent;
        }
    }
}

/*
 * Listens for metadata on one AudioItem. Received TrackMetadata goes with the item to access$3300,
 * and an error keeps its string only for certain codes.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580885278_a5e882d123_TrackDownloadListener implements MetadataRetriever.PlaylistListener {
    final Audioplayer_1580885278_a5e882d123 outer;
    final AudioItem audioItem;

    Audioplayer_1580885278_a5e882d123_TrackDownloadListener(Audioplayer_1580885278_a5e882d123 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        Audioplayer_1580885278_a5e882d123.access$3300(this.outer, this.audioItem, metadata);
    }

    @Override
    public final void onError(String sniffedUrl, int resultCode) {
        // Only -3 and -1 store the string in sniffedUrl; any other code leaves it unchanged.
        if (resultCode == -3 || resultCode == -1) {
            this.outer.sniffedUrl = sniffedUrl;
        }
    }
}

/*
 * PlaylistListener bound to one AudioItem: onLoaded forwards the item and the loaded metadata to
 * access$3300, while onFailed records the error text in metadataError.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580866903_98ab08abb3_TrackDownloadListener implements MetadataFetcher.PlaylistListener {

    final Audioplayer_1580866903_98ab08abb3 audioplayer;
    final AudioItem item;

    Audioplayer_1580866903_98ab08abb3_TrackDownloadListener(final Audioplayer_1580866903_98ab08abb3 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        Audioplayer_1580866903_98ab08abb3.access$3300(audioplayer, item, trackMetadata);
    }

    @Override
    public final void onFailed(final String error, final int code) {
        // Only codes -3 and -1 set metadataError; other codes keep its previous value.
        if (code == -3 || code == -1) {
            audioplayer.metadataError = error;
        }
    }

}

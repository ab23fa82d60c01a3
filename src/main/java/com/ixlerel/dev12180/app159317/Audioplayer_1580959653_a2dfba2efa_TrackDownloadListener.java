/*
 * Passes the result of a MetadataFetcher lookup for one AudioItem to the player. Metadata goes to
 * showTrackInfo together with the item, and a failure may store its response text on the player.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580959653_a2dfba2efa_TrackDownloadListener implements MetadataFetcher.PlaylistListener {

	final Audioplayer_1580959653_a2dfba2efa player;
	final AudioItem item;
	
	Audioplayer_1580959653_a2dfba2efa_TrackDownloadListener(final Audioplayer_1580959653_a2dfba2efa audioplayer_1580959653_a2dfba2efa, final AudioItem item) {
		this.player = audioplayer_1580959653_a2dfba2efa;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		player.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onFailure(final String htmlResponse, final int statusCode) {
		// Only status codes -3 and -1 store the response in lastBadHtml. Any other failure leaves
		// the earlier value in place and does nothing else.
		if (statusCode == -3 || statusCode == -1) {
			player.lastBadHtml = htmlResponse;
		}
	}
}

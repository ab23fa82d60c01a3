/*
 * Passes a finished download for one AudioItem to the static showTrackInfo, and keeps the error
 * text for selected codes.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580884126_9fd1156212_TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final AudioItem item;
	final Audioplayer_1580884126_9fd1156212 outer;

	Audioplayer_1580884126_9fd1156212_TrackDownloadListener(Audioplayer_1580884126_9fd1156212 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1580884126_9fd1156212.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String html, int iceMetaInterval) {
		// Only codes -3 and -1 store the text in lastBadHtml; others are ignored.
		if (iceMetaInterval == -3 || iceMetaInterval == -1) {
			outer.lastBadHtml = html;
		}
	}
}

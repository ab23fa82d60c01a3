/*
 * Both listener callbacks are named a and differ only by parameters. The DownloadResult one passes
 * the bound item and the result to showTrackInfo. The String one stores the html in lastBadHtml
 * only for code -3 or -1.
 */
package com.ixlerel.dev12180.app159317;

/**
 * Listener for the download of an item's track info.
 */
final class Audioplayer_1580872941_c860fdea49_TrackDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1580872941_c860fdea49 outer;

	Audioplayer_1580872941_c860fdea49_TrackDownloadListener(Audioplayer_1580872941_c860fdea49 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void a(DownloadResult result) {
		DownloadResult downloadResult = result;
		outer.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void a(String html, int code) {
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = html;
	}

	final AudioItem item;
}

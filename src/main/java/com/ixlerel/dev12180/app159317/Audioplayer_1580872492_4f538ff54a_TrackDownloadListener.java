/*
 * MetadataFetchTask listener bound to one AudioItem. A resolved result goes with the item to
 * access$3300, and a failure string with code -3 or -1 is kept in lastBadHtml.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580872492_4f538ff54a_TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	Audioplayer_1580872492_4f538ff54a_TrackDownloadListener(final Audioplayer_1580872492_4f538ff54a value$0, final AudioItem val$item) {
		outer = value$0;
		item = val$item;
	}

	final Audioplayer_1580872492_4f538ff54a outer;
	final AudioItem item;

	@Override
	public final void onItemResolved(final DownloadResult item) {
		// The parameter shadows the field, so this.item is needed to pass the bound AudioItem.
		Audioplayer_1580872492_4f538ff54a.access$3300(outer, this.item, item);
	}

	@Override
	public final void onItemFailed(final String itemUrl, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = itemUrl;
		}
	}
}

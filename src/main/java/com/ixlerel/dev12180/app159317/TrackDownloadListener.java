/*
 * Handles a download for one track: a result goes straight to the owner's showTrackInfo along with
 * the item, while a failure can only record the response text.
 */
package com.ixlerel.dev12180.app159317;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audioplayer_1580887702_87c13e6beb owner;
	final AudioItem item;

	TrackDownloadListener(Audioplayer_1580887702_87c13e6beb owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailed(final String html, final int errorCode)
	{
		// keep the response text for these error codes
		if(errorCode == -3
				|| errorCode == -1
				)
		{
			owner.lastHtml = html;
		}
	}
}

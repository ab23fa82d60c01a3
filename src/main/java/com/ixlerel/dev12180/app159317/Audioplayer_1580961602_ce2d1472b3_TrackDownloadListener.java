/*
 * Sends a finished MetadataFetchTask download for one AudioItem, together with the item, to the
 * player's access$3300.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580961602_ce2d1472b3_TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audioplayer_1580961602_ce2d1472b3 outer;
	final AudioItem audioItem;
	
	Audioplayer_1580961602_ce2d1472b3_TrackDownloadListener(Audioplayer_1580961602_ce2d1472b3 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) 
	{
		Audioplayer_1580961602_ce2d1472b3.access$3300(outer, audioItem, downloadResult);
	}

	@Override
	public final void onProgress(String url, int progress) 
	{
		// Only progress values -3 and -1 record the url in failedUrl. Every other progress report
		// is ignored.
		if (progress ==  -3 || progress == -1)
		{
			outer.failedUrl = url;
		}
	}

}

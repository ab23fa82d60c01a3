/*
 * Listener bound to one activity and the item a download was started for: completed results go on
 * to the activity with that item, and status reports can only record a message.
 */
package com.ixlerel.dev12180.app159317;

final class AudioplayerActivity_TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_TrackDownloadListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		AudioplayerActivity.access$3300(outer, item, result);
	}
	
	@Override
	public final void onDownloadStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			// A later -3 or -1 report replaces any message stored before.
			this.outer.downloadMessage = message;
		}
	}
}

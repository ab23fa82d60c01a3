/*
 * Runnable that fills the activity's info fields for an AudioItem with no fetched metadata and
 * shows dialog id 2. Before that it removes dialog id 3, calls two activity helpers, and sets
 * trackInfoReady.
 */
package com.ixlerel.dev12180.app159317;

final class AudioplayerActivity_ShowEmptyTrackInfoTask implements Runnable
{
	final AudioplayerActivity outer;

	final AudioItem item;
	
	AudioplayerActivity_ShowEmptyTrackInfoTask(AudioplayerActivity activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		AudioplayerActivity.access$5500(this.outer);
		this.outer.infoTitle = item.title;
		// Artist, album, comment and details are blanked, so values from an earlier track are
		// overwritten.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoComment = "";
		this.outer.infoDetails = "";
		this.outer.infoPath = item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}

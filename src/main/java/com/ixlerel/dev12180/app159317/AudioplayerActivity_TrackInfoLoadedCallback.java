/*
 * Callback that receives fetched TrackInfo for one AudioItem and copies it into the activity's
 * info fields. Title and path come from the item. It then sets trackInfoReady and shows dialog id
 * 2, after first removing dialog id 3.
 */
package com.ixlerel.dev12180.app159317;

final class AudioplayerActivity_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioplayerActivity outer;

	final AudioItem item;
	
	AudioplayerActivity_TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		this.outer.infoTitle = item.title;
		// A null trackInfo is not an error: artist, album and comment become empty strings.
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoComment = trackInfo.comment;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoComment = "";
		}
		this.outer.infoDetails = "";
		this.outer.infoPath = item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		AudioplayerActivity.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}

/*
 * Fills the player's edit fields for one AudioItem from a TrackInfo, then opens dialog 2. Path and
 * type come from the item, and the description always starts empty.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580961602_ce2d1472b3_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1580961602_ce2d1472b3 outer;
	final AudioItem audioItem;
	
	Audioplayer_1580961602_ce2d1472b3_TrackInfoLoadedCallback(Audioplayer_1580961602_ce2d1472b3 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1580961602_ce2d1472b3.access$5300(outer);
		
		outer.editPath = audioItem.path;
		// Title, artist and album come from the TrackInfo here. A null TrackInfo still opens the
		// editor, with those three fields blank.
		if (trackInfo != null)
		{
			outer.editTitle = trackInfo.title;
			outer.editArtist = trackInfo.artist;
			outer.editAlbum = trackInfo.album;
		}
		else
		{
			outer.editTitle = "";
			outer.editArtist = "";
			outer.editAlbum = "";
		}
		outer.editDescription = "";
		outer.editType = audioItem.type;
		
		Audioplayer_1580961602_ce2d1472b3.access$5100(outer);
		outer.editing = true;
		Audioplayer_1580961602_ce2d1472b3.access$5500(outer);
		outer.showDialog(2);
	}
}

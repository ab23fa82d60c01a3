/*
 * Handles loaded track info by closing dialog 3, copying the item's title and description and the
 * info's artist, album and year into the owner, and then showing dialog 2. A null trackInfo clears
 * the artist, album and year, so the dialog still shows the title and description. The busy
 * counter ends unchanged, since it is decreased and then increased.
 */
package com.ixlerel.dev12180.app159317;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1580887702_87c13e6beb owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1580887702_87c13e6beb owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.decreaseBusyCounter();
		owner.infoTitle = item.title;
		if(trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.increaseBusyCounter();
		owner.showingTrackInfo = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}

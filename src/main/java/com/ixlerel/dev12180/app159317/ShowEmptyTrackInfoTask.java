/*
 * Removes dialog 3 and shows dialog 2 with the item's title and description, clearing the artist,
 * album, year and shoutcast fields. The busy counter is decreased and then increased, which leaves
 * it unchanged overall.
 */
package com.ixlerel.dev12180.app159317;

final class ShowEmptyTrackInfoTask implements Runnable
{
	final Audioplayer_1580887702_87c13e6beb owner;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Audioplayer_1580887702_87c13e6beb owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.decreaseBusyCounter();
		owner.prepareInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.increaseBusyCounter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

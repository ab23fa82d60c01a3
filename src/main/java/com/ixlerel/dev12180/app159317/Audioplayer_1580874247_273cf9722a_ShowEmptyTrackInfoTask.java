/*
 * Shows dialog 2 for an AudioItem without fetched metadata. Dialog 3 is removed and the owner's
 * two access helpers run first. Then only the item's title and description are kept, and artist,
 * album, genre and comment become empty strings.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580874247_273cf9722a_ShowEmptyTrackInfoTask
    implements Runnable
{

	final AudioItem item;
    final Audioplayer_1580874247_273cf9722a owner;
    
    Audioplayer_1580874247_273cf9722a_ShowEmptyTrackInfoTask(Audioplayer_1580874247_273cf9722a context, AudioItem audioitem)
    {
        owner = context;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1580874247_273cf9722a.access$5300(owner);
        Audioplayer_1580874247_273cf9722a.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1580874247_273cf9722a.access$5100(owner);
        // The flag is set after access$5100 has run on the filled fields, just before
        // showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Fills the owner's info fields for one AudioItem when a TrackInfo arrives, then shows dialog 2.
 * Title and description come from the item. Artist, album and genre come from the TrackInfo, or
 * become empty strings when it is null. infoComment is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580874247_273cf9722a_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

	final AudioItem item;
    final Audioplayer_1580874247_273cf9722a owner;
    
    Audioplayer_1580874247_273cf9722a_TrackInfoLoadedCallback(Audioplayer_1580874247_273cf9722a context, AudioItem audioitem)
    {
        owner = context;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audioplayer_1580874247_273cf9722a.access$5300(owner);
        owner.infoTitle = item.title;
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1580874247_273cf9722a.access$5100(owner);
        // Here access$5500 runs after showingTrackInfo is set, just before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audioplayer_1580874247_273cf9722a.access$5500(owner);
        owner.showDialog(2);
    }
}

/*
 * Callback that turns a track-info result for one captured item into the info dialog: it closes
 * dialog 3, takes title and description from the item and artist, album and year from the result,
 * then refreshes and opens dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580802657_8a8f5fd1c6_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audioplayer_1580802657_8a8f5fd1c6 this$0;
    final AudioItem val$a;
    Audioplayer_1580802657_8a8f5fd1c6_TrackInfoLoadedCallback(Audioplayer_1580802657_8a8f5fd1c6 audioplayer_1580802657_8a8f5fd1c6, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1580802657_8a8f5fd1c6;
        val$a = audioitem;
    }

    /**
     * Every track-info field is overwritten before showDialog, so nothing from an earlier track
     * carries over. A null trackinfo clears artist, album and year to empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1580802657_8a8f5fd1c6.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches; it never takes a value from trackinfo.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audioplayer_1580802657_8a8f5fd1c6.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // In the no-info task access$5500 runs before the fields are set, but here it runs after
        // they are set and after showingTrackInfo is true.
        Audioplayer_1580802657_8a8f5fd1c6.access$5500(this$0);
        this$0.showDialog(2);
    }
}

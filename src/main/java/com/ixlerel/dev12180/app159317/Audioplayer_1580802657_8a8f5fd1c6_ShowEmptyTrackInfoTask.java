/*
 * Runnable that shows dialog id 2 for an AudioItem with no fetched metadata. It removes dialog id
 * 3 and calls access$5300 and access$5500. It then writes title and description from the item,
 * blanks artist, album, year and shoutcast, calls access$5100 and sets showingTrackInfo before
 * showing the dialog.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580802657_8a8f5fd1c6_ShowEmptyTrackInfoTask implements Runnable
{
    final Audioplayer_1580802657_8a8f5fd1c6 this$0;
    final AudioItem val$a;
    Audioplayer_1580802657_8a8f5fd1c6_ShowEmptyTrackInfoTask(Audioplayer_1580802657_8a8f5fd1c6 audioplayer_1580802657_8a8f5fd1c6, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1580802657_8a8f5fd1c6;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1580802657_8a8f5fd1c6.access$5300(this$0);
        Audioplayer_1580802657_8a8f5fd1c6.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Empty strings, not null, replace any earlier values.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audioplayer_1580802657_8a8f5fd1c6.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

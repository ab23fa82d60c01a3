/*
 * PlaylistListener bound to one AudioItem: onMetadata passes the item and the received metadata to
 * access$3300, and onFailure stores the html in lastBadHtml.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580802657_8a8f5fd1c6_TrackDownloadListener implements TrackMetadataFetcher.PlaylistListener
{
    final Audioplayer_1580802657_8a8f5fd1c6 this$0;
    final AudioItem val$a;

    Audioplayer_1580802657_8a8f5fd1c6_TrackDownloadListener(Audioplayer_1580802657_8a8f5fd1c6 audioplayer_1580802657_8a8f5fd1c6, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1580802657_8a8f5fd1c6;
        val$a = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audioplayer_1580802657_8a8f5fd1c6.access$3300(this$0, val$a, trackmetadata);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        // Only codes -3 and -1 are recorded; other failures leave lastBadHtml as it was.
        if(code == -3 || code == -1)
            this$0.lastBadHtml = html;
    }
}

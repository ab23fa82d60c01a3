/*
 * DownloadListener bound to one AudioItem: onDownloadFinished hands the item and the result to
 * access$3300, and onDownloadStatus saves the message in downloadErrorMessage.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580869695_eb3f330400_TrackDownloadListener
implements Downloader.DownloadListener
{

    final AudioItem item;
    final Audioplayer_1580869695_eb3f330400 outer;

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audioplayer_1580869695_eb3f330400.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only codes -3 and -1 are saved; any other code is ignored.
        if(i == -3 || i == -1)
            outer.downloadErrorMessage = s;
    }

    Audioplayer_1580869695_eb3f330400_TrackDownloadListener(Audioplayer_1580869695_eb3f330400 audioplayer_1580869695_eb3f, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1580869695_eb3f;
        item = audioitem;
    }
}

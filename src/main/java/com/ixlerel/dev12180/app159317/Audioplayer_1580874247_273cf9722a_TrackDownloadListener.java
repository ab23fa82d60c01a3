/*
 * Receives the outcome of a metadata download for one AudioItem. A completed result goes with the
 * item to the owner's access$3300, and an error only records its message.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580874247_273cf9722a_TrackDownloadListener
    implements MetadataFetchTask.DownloadListener
{

	private final AudioItem item;
	final Audioplayer_1580874247_273cf9722a owner;
	
    Audioplayer_1580874247_273cf9722a_TrackDownloadListener(Audioplayer_1580874247_273cf9722a context, AudioItem item)
    {
        owner = context;
        this.item = item;
    }

    @Override
	public final void onDownloadComplete(DownloadResult result)
    {
        Audioplayer_1580874247_273cf9722a.access$3300(owner, item, result);
    }

    @Override
	public final void onDownloadError(String error, int errorCode)
    {
        // Only codes -3 and -1 store the string in lastDownloadError. Any other code is dropped
        // and leaves an earlier value in place.
        if(errorCode == -3 || errorCode == -1)
        	owner.lastDownloadError = error;
    }
}

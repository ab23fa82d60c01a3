/*
 * The task removes dialog id 3 and calls resetTrackInfoFields and dismissTrackInfoLoading. It then
 * writes title and description from the item and blanks the other track-info fields. It calls
 * refreshTrackInfoViews before setting showingTrackInfo and showing dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

/**
 * Runnable that shows the track info dialog without stream metadata.
 */
final class Audioplayer_1580872941_c860fdea49_ShowEmptyTrackInfoTask implements Runnable {
	final Audioplayer_1580872941_c860fdea49 outer;

	Audioplayer_1580872941_c860fdea49_ShowEmptyTrackInfoTask(Audioplayer_1580872941_c860fdea49 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.dismissTrackInfoLoading();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}

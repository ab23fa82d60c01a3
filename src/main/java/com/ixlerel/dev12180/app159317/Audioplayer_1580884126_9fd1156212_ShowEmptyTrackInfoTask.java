/*
 * Shows dialog 2 for an AudioItem without fetched metadata. Dialog 3 is removed and the static
 * clearTrackInfoFields and refreshTrackInfoDialog run first. Then only the item's title and
 * description are kept, while artist, album, year and trackInfoShoutcast become empty strings.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580884126_9fd1156212_ShowEmptyTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audioplayer_1580884126_9fd1156212 outer;

	Audioplayer_1580884126_9fd1156212_ShowEmptyTrackInfoTask(Audioplayer_1580884126_9fd1156212 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1580884126_9fd1156212.clearTrackInfoFields(outer);
		Audioplayer_1580884126_9fd1156212.refreshTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1580884126_9fd1156212.updateTrackInfoViews(outer);
		// The flag is set after updateTrackInfoViews, just before the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

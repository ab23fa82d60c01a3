/*
 * Fills the activity's track info fields for one AudioItem from a loaded TrackInfo, then shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580884126_9fd1156212_TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audioplayer_1580884126_9fd1156212 outer;

	Audioplayer_1580884126_9fd1156212_TrackInfoLoadedCallback(Audioplayer_1580884126_9fd1156212 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1580884126_9fd1156212.clearTrackInfoFields(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1580884126_9fd1156212.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		// refreshTrackInfoDialog runs after showingTrackInfo is set.
		Audioplayer_1580884126_9fd1156212.refreshTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}

/*
 * Fills the activity's track info fields for one AudioItem when a TrackInfo arrives, then shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev12180.app159317;

/**
 * Callback that shows the track info dialog with the fetched information.
 */
final class Audioplayer_1580872941_c860fdea49_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1580872941_c860fdea49 outer;

	Audioplayer_1580872941_c860fdea49_TrackInfoLoadedCallback(Audioplayer_1580872941_c860fdea49 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void a(TrackInfo trackInfo) {
		TrackInfo info = trackInfo;
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.trackInfoTitle = this.item.title;
		// A null TrackInfo still leads to dialog 2, with only the item's title and description
		// filled.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoLoading();
		outer.showDialog(2);
	}

	final AudioItem item;
}

/*
 * Callback that shows loaded TrackInfo for one AudioItem. It removes dialog id 3, calls
 * stopSongPositionUpdateTask and fills the track-info fields. It then calls access$5100, sets
 * showingTrackInfo, calls access$5500 and shows dialog id 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580872492_4f538ff54a_TrackInfoLoadedCallback implements TrackInfoCallback {
	Audioplayer_1580872492_4f538ff54a_TrackInfoLoadedCallback(final Audioplayer_1580872492_4f538ff54a value$0, final AudioItem val$item) {
		outer = value$0;
		item = val$item;
	}

	final Audioplayer_1580872492_4f538ff54a outer;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		outer.removeDialog(3);

		outer.stopSongPositionUpdateTask();

		outer.trackInfoTitle = item.title;
		// A null info yields empty artist, album and year; shoutcast is always blank.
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
		outer.trackInfoDescription = item.description;

		Audioplayer_1580872492_4f538ff54a.access$5100(outer);

		outer.showingTrackInfo = true;
		Audioplayer_1580872492_4f538ff54a.access$5500(outer);
		outer.showDialog(2);
	}
}

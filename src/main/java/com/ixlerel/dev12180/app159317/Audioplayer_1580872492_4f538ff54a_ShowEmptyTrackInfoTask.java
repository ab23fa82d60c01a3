/*
 * Runnable that shows dialog id 2 for an AudioItem without fetched metadata. It removes dialog id
 * 3 and calls stopSongPositionUpdateTask and access$5500. It sets title and description from the
 * item and leaves the other fields blank, then calls access$5100 and sets showingTrackInfo.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580872492_4f538ff54a_ShowEmptyTrackInfoTask implements Runnable {
	Audioplayer_1580872492_4f538ff54a_ShowEmptyTrackInfoTask(final Audioplayer_1580872492_4f538ff54a value$0, final AudioItem val$item) {
		outer = value$0;
		item = val$item;
	}

	final Audioplayer_1580872492_4f538ff54a outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.stopSongPositionUpdateTask();

		Audioplayer_1580872492_4f538ff54a.access$5500(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audioplayer_1580872492_4f538ff54a.access$5100(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

/*
 * Callback that fills the player's track-info fields for one item once track info is loaded, then
 * replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580959653_a2dfba2efa_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audioplayer_1580959653_a2dfba2efa player;
	final AudioItem item;
	
	Audioplayer_1580959653_a2dfba2efa_TrackInfoLoadedCallback(final Audioplayer_1580959653_a2dfba2efa audioplayer_1580959653_a2dfba2efa, final AudioItem item) {
		this.player = audioplayer_1580959653_a2dfba2efa;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackInfoTitle = item.title;
		// A null ti blanks artist, album and year so an earlier item's values are not kept, while
		// title and description always come from the item.
		if (ti != null) {
			player.trackInfoArtist = ti.artist;
			player.trackInfoAlbum = ti.album;
			player.trackInfoYear = ti.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";					
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		player.showingTrackInfo = true;
		player.startTrackInfoRefresh();
		player.showDialog(2);
	}
}

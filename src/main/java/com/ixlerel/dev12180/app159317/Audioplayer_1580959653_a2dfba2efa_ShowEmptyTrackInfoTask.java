/*
 * Runnable that opens dialog 2 for one item when no track metadata is available. It fills the
 * title and description from the item and blanks every other field.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580959653_a2dfba2efa_ShowEmptyTrackInfoTask implements Runnable {

	final Audioplayer_1580959653_a2dfba2efa player;
	final AudioItem item;
	
	Audioplayer_1580959653_a2dfba2efa_ShowEmptyTrackInfoTask(final Audioplayer_1580959653_a2dfba2efa audioplayer_1580959653_a2dfba2efa, final AudioItem item) {
		this.player = audioplayer_1580959653_a2dfba2efa;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		// Here it runs before the fields are set, whereas the loaded callback calls it after
		// showingTrackInfo.
		player.startTrackInfoRefresh();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}

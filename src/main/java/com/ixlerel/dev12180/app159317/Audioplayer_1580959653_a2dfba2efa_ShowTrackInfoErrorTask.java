/*
 * Runnable for a failed track-info load: it closes dialog 3 and shows a long toast, leaving the
 * track-info fields and dialog 2 untouched.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580959653_a2dfba2efa_ShowTrackInfoErrorTask implements Runnable {

	final Audioplayer_1580959653_a2dfba2efa player;
	
	Audioplayer_1580959653_a2dfba2efa_ShowTrackInfoErrorTask(final Audioplayer_1580959653_a2dfba2efa audioplayer_1580959653_a2dfba2efa) {
		this.player = audioplayer_1580959653_a2dfba2efa;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be fetched.
 */
final class Audioplayer_1580872941_c860fdea49_ShowTrackInfoErrorTask implements Runnable {
	final Audioplayer_1580872941_c860fdea49 outer;

	Audioplayer_1580872941_c860fdea49_ShowTrackInfoErrorTask(Audioplayer_1580872941_c860fdea49 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG. The dialog is removed first, so the toast is not
		// hidden behind it.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, leaving all track fields
 * as they were.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580884126_9fd1156212_ShowTrackInfoErrorTask implements Runnable {

	final Audioplayer_1580884126_9fd1156212 outer;

	Audioplayer_1580884126_9fd1156212_ShowTrackInfoErrorTask(Audioplayer_1580884126_9fd1156212 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

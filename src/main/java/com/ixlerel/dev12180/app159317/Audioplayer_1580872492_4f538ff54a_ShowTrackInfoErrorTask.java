/*
 * Runnable that removes dialog id 3 and shows a long toast with the unable_to_get_track_info
 * string; it leaves all track-info fields untouched.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580872492_4f538ff54a_ShowTrackInfoErrorTask implements Runnable {
	Audioplayer_1580872492_4f538ff54a_ShowTrackInfoErrorTask(final Audioplayer_1580872492_4f538ff54a value$0) {
		outer = value$0;
	}

	final Audioplayer_1580872492_4f538ff54a outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable for a failed track-info request: it closes dialog 3 on the captured activity and shows
 * the unable-to-get-track-info string as a toast.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class AudioplayerActivity_ShowTrackInfoErrorTask implements Runnable
{
	final AudioplayerActivity outer;
	
	AudioplayerActivity_ShowTrackInfoErrorTask(AudioplayerActivity activity)
	{
		this.outer = activity;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dismisses dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}

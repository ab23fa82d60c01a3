/*
 * Runnable for a failed track info lookup. It removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast, with the player as the Context.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580961602_ce2d1472b3_ShowTrackInfoErrorTask implements Runnable
{
	final Audioplayer_1580961602_ce2d1472b3 outer;
	
	Audioplayer_1580961602_ce2d1472b3_ShowTrackInfoErrorTask(Audioplayer_1580961602_ce2d1472b3 outer) 
	{
		this.outer = outer;
	}

	@Override
    public final void run() 
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

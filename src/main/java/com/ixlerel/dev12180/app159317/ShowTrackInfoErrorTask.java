/*
 * Removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * using the owner as context.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	final Audioplayer_1580887702_87c13e6beb owner;

	ShowTrackInfoErrorTask(Audioplayer_1580887702_87c13e6beb owner)
	{
		this.owner = owner; 
	}
	
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

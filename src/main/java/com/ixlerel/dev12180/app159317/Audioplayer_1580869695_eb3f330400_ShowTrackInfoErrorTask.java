/*
 * Runnable tied to one activity. When run, it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving every info field untouched.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580869695_eb3f330400_ShowTrackInfoErrorTask
implements Runnable
{

    final Audioplayer_1580869695_eb3f330400 outer;

    @Override
    public final void run()
    {
        // The dialog is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1580869695_eb3f330400_ShowTrackInfoErrorTask(Audioplayer_1580869695_eb3f330400 mainactivity)
    {
        outer = mainactivity;
    }
}

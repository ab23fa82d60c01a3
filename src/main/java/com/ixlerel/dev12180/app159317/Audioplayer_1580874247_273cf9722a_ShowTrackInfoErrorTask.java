/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched, leaving every info field unchanged.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580874247_273cf9722a_ShowTrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1580874247_273cf9722a owner;

    Audioplayer_1580874247_273cf9722a_ShowTrackInfoErrorTask(Audioplayer_1580874247_273cf9722a context)
    {
        owner = context;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

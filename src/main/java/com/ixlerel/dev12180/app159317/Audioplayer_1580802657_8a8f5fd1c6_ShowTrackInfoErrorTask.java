/*
 * Runnable run when track info cannot be obtained: it closes dialog 3 on the captured player and
 * shows the unable-to-get-track-info message as a toast, leaving every track-info field as it was.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580802657_8a8f5fd1c6_ShowTrackInfoErrorTask implements Runnable
{
    final Audioplayer_1580802657_8a8f5fd1c6 this$0;
    Audioplayer_1580802657_8a8f5fd1c6_ShowTrackInfoErrorTask(Audioplayer_1580802657_8a8f5fd1c6 audioplayer_1580802657_8a8f5fd1c6)
    {
        super();
        this$0 = audioplayer_1580802657_8a8f5fd1c6;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable tied to one activity. It closes dialog 3 and reports with a toast that track info could
 * not be fetched, leaving the track fields and trackInfoShown unchanged.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580870877_6a8af7fecc_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580870877_6a8af7fecc activity;

    Audioplayer_1580870877_6a8af7fecc_ShowTrackInfoErrorTask(Audioplayer_1580870877_6a8af7fecc audioplayer_1580870877_6a8af7fecc) {
        this.activity = audioplayer_1580870877_6a8af7fecc;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

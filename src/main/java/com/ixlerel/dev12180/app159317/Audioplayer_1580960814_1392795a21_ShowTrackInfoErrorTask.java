/*
 * Runnable for a failed track info lookup. It removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast, using the player as the Context.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580960814_1392795a21_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580960814_1392795a21 outer;

    Audioplayer_1580960814_1392795a21_ShowTrackInfoErrorTask(Audioplayer_1580960814_1392795a21 audioPlayer) {
        outer = audioPlayer;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

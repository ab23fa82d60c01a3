/*
 * Failure path for a track-info request: it closes dialog 3 and shows a long error toast.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580958606_7fd77af647_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580958606_7fd77af647 player;

    Audioplayer_1580958606_7fd77af647_ShowTrackInfoErrorTask(Audioplayer_1580958606_7fd77af647 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Runs before the toast, so dialog 3 is dismissed instead of staying open.
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The track-info fields are left untouched.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}

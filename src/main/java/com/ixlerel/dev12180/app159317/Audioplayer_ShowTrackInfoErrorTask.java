/*
 * Runnable for a failed track-info fetch: it removes dialog 3 and reports the failure in a toast
 * without opening dialog 2.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer owner;

    Audioplayer_ShowTrackInfoErrorTask(Audioplayer player) {
        this.owner = player;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Flag 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

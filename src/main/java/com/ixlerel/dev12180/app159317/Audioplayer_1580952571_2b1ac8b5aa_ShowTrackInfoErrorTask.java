/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string. No track fields change.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580952571_2b1ac8b5aa_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580952571_2b1ac8b5aa activity;

    Audioplayer_1580952571_2b1ac8b5aa_ShowTrackInfoErrorTask(com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removal comes before the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

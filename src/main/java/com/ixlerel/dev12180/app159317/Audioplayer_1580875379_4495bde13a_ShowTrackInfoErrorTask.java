/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. No track
 * fields are touched.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580875379_4495bde13a_ShowTrackInfoErrorTask implements Runnable {

    final Audioplayer_1580875379_4495bde13a outer;

    Audioplayer_1580875379_4495bde13a_ShowTrackInfoErrorTask(Audioplayer_1580875379_4495bde13a this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

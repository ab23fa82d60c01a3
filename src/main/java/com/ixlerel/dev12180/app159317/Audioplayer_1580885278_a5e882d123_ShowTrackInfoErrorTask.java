/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. No track
 * fields change.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580885278_a5e882d123_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580885278_a5e882d123 outer;

    Audioplayer_1580885278_a5e882d123_ShowTrackInfoErrorTask(Audioplayer_1580885278_a5e882d123 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 goes before the toast is made.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast for the long duration, since 1 is
 * the value of Toast.LENGTH_LONG. No track fields change.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580889611_3b0e2c336a_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580889611_3b0e2c336a this$0;

    Audioplayer_1580889611_3b0e2c336a_ShowTrackInfoErrorTask(Audioplayer_1580889611_3b0e2c336a audioplayer_1580889611_3b0e2c336a) {
        this.this$0 = audioplayer_1580889611_3b0e2c336a;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

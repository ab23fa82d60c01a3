/*
 * Runnable for a failed track-info lookup: it removes dialog 3, then shows a long toast; no
 * track-info field changes and dialog 2 is not opened.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580786263_c3a2c4527d_ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1580786263_c3a2c4527d this$0;

    Audioplayer_1580786263_c3a2c4527d_ShowTrackInfoErrorTask(Audioplayer_1580786263_c3a2c4527d this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

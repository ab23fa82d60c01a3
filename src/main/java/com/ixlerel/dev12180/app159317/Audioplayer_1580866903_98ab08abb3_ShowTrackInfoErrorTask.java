/*
 * Runnable that removes dialog id 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 equals Toast.LENGTH_LONG. No track-info state is changed.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580866903_98ab08abb3_ShowTrackInfoErrorTask implements Runnable {

    final Audioplayer_1580866903_98ab08abb3 audioplayer;

    Audioplayer_1580866903_98ab08abb3_ShowTrackInfoErrorTask(final Audioplayer_1580866903_98ab08abb3 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }

}

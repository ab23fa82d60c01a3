/*
 * Runnable that removes dialog id 3 and shows the unable_to_get_track_info string as a toast;
 * duration 1 equals Toast.LENGTH_LONG, and no track-info field changes.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580782990_fbf2eb3d0e_ShowTrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1580782990_fbf2eb3d0e player;

    Audioplayer_1580782990_fbf2eb3d0e_ShowTrackInfoErrorTask(Audioplayer_1580782990_fbf2eb3d0e player)
    {
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}

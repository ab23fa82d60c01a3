/*
 * Runnable for the failed track-info path: dialog 3 is closed and a toast reports that track info
 * could not be fetched, while every track-info field keeps its value.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580798188_3c25a9d25c_ShowTrackInfoErrorTask implements Runnable {
   final Audioplayer_1580798188_3c25a9d25c this$0;

   Audioplayer_1580798188_3c25a9d25c_ShowTrackInfoErrorTask(Audioplayer_1580798188_3c25a9d25c activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast. The duration argument 1 is the
 * value of Toast.LENGTH_LONG.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class Audioplayer_1580878115_47bfc750c2_ShowTrackInfoErrorTask
  implements Runnable
{

  final Audioplayer_1580878115_47bfc750c2 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1580878115_47bfc750c2_ShowTrackInfoErrorTask(Audioplayer_1580878115_47bfc750c2 activity)
  {
    this$0 = activity;
  }
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying the track's info could not be read.
 */
package com.ixlerel.dev12180.app159317;

import android.widget.Toast;

final class AudioPlayerActivity_ShowTrackInfoErrorTask
  implements Runnable
{
  final AudioPlayerActivity this$0;

  AudioPlayerActivity_ShowTrackInfoErrorTask(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.this$0 = paramAudioPlayerActivity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

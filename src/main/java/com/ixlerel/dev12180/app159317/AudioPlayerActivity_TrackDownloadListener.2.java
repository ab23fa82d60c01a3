/*
 * Download listener bound to one track: each result goes to the activity with that track, and
 * status text with code -3 or -1 is kept in lastBadHtml.
 */
package com.ixlerel.dev12180.app159317;

final class AudioPlayerActivity_TrackDownloadListener
  implements Downloader.DownloadListener
{
  final AudioPlayerActivity this$0;
  final AudioItem val$item;

  AudioPlayerActivity_TrackDownloadListener(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayerActivity;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    AudioPlayerActivity.access$3300(this.this$0, this.val$item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Other codes are ignored; a later matching status replaces the stored text.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}

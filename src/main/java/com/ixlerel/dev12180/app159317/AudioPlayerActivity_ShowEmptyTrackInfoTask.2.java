/*
 * Fills the activity's track info fields from the item alone, with blank artist, album, year and
 * shoutcast text, then marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class AudioPlayerActivity_ShowEmptyTrackInfoTask
  implements Runnable
{
  final AudioPlayerActivity this$0;
  final AudioItem val$item;

  AudioPlayerActivity_ShowEmptyTrackInfoTask(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayerActivity;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this.this$0);
    AudioPlayerActivity.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Only title and description come from the item; the tag fields are cleared so no earlier
    // track's values remain.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    AudioPlayerActivity.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

/*
 * Takes the tags read for one track, closes dialog 3, fills the activity's track info fields, then
 * marks them as showing and opens dialog 2.
 */
package com.ixlerel.dev12180.app159317;

final class AudioPlayerActivity_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final AudioPlayerActivity this$0;
  final AudioItem val$item;

  AudioPlayerActivity_TrackInfoLoadedCallback(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayerActivity;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result, when the tags could not be read, leaves artist, album and year blank instead
    // of keeping older values.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Shoutcast text is cleared here too; title and description come from the item, not the tags.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    AudioPlayerActivity.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    AudioPlayerActivity.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}

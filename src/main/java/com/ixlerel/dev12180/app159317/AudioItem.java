package com.ixlerel.dev12180.app159317;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is either a path inside the playlist's asset folder, such as
 * "track1.wav", or an http(s) url. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
  /**
   * The kind of track, named in the playlist's track types array by these constant names.
   */
  public enum TrackType
  {
    /** A recording with a beginning and an end, bundled or on a server. */
    FILE,
    /** An endless radio stream: it can't be downloaded, set as a ringtone or given tags. */
    LIVE_STREAM;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }
  }

  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public String uri;
  public TrackType trackType = TrackType.FILE;

  public AudioItem(String uri, String title, String description, TrackType trackType)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  /**
   * A placeholder that is the same item as no track.
   */
  public static AudioItem empty()
  {
    return new AudioItem("", "", "", TrackType.FILE);
  }

  /**
   * True for two nulls, otherwise as isSameItem.
   */
  public static boolean areSame(AudioItem a, AudioItem b)
  {
    return a == null ? b == null : a.isSameItem(b);
  }

  /**
   * Two items are the same track when uri and title agree; the tags read later don't count.
   */
  public boolean isSameItem(AudioItem other)
  {
    return (other != null) && (!TextUtils.isEmpty(uri)) && TextUtils.equals(uri, other.uri)
        && TextUtils.equals(title, other.title);
  }

  /**
   * An http(s) url, which a listener can open too.
   */
  public boolean isShareableLink()
  {
    return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Only tracks on a server can be downloaded into the cache; callers also leave out live streams.
   */
  public boolean isDownloadable()
  {
    return isShareableLink();
  }

  /**
   * A uri without a scheme names a file in the app's assets, under the playlist's folder.
   */
  public boolean isAsset()
  {
    return (uri != null) && (!uri.contains("://"));
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      String title = in.readString();
      String artist = in.readString();
      String album = in.readString();
      String year = in.readString();
      String description = in.readString();
      AudioItem item = new AudioItem(in.readString(), title, description, TrackType.valueOf(in.readString()));
      item.artist = artist;
      item.album = album;
      item.year = year;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}

package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes and the player
 * state. The screen and AudioService share one object, so it is only touched on the main thread.
 * It is built by a PlaylistExpander from the four track arrays and kept as JSON by a
 * PlaylistLoader.
 */
public class Playlist
{
  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum PlaylistType
  {
    AUTOMATIC
  }

  /**
   * MANUAL moves on whatever the repeat mode: the user asked, or the track failed. TRACK_ENDED
   * plays the same track again in ONE_TRACK.
   */
  public enum AdvanceReason
  {
    MANUAL, TRACK_ENDED
  }

  private static final Random random = new Random();

  public String id;
  public String name;
  /**
   * The folder in the assets that an asset track's uri is relative to.
   */
  public String folder;
  public PlaylistType type = PlaylistType.AUTOMATIC;
  /**
   * The activity the playback notification opens.
   */
  public String ownerClassName;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  public String settings;
  public String properties;
  public String options;
  public String extras;
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * The shuffled play order as item indexes, or null until the first shuffle.
   */
  private int[] order;
  private int currentIndex = -1;

  Playlist(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < items.size());
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  /**
   * -1 when no track is current.
   */
  public int getCurrentIndex()
  {
    return currentIndex;
  }

  /**
   * An index outside the list leaves no track current.
   */
  public void setCurrentIndex(int index)
  {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index)
  {
    return (currentIndex != -1) && (index == currentIndex);
  }

  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameItem(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String uri)
  {
    for (int i = 0; i < items.size(); i++) {
      if ((uri != null) && (uri.equals(items.get(i).uri))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Two copies of one playlist, say the one loaded from JSON and the one the service holds, share
   * the id.
   */
  public boolean isSamePlaylist(Playlist other)
  {
    return (other != null) && (id != null) && (id.equals(other.id));
  }

  /**
   * The very same object.
   */
  public boolean isIdenticalTo(Playlist other)
  {
    return this == other;
  }

  /**
   * True when both play their tracks in the same shuffled order, or neither has been shuffled.
   */
  public boolean hasSameOrder(Playlist other)
  {
    return (other != null) && (Arrays.equals(order, other.order));
  }

  /**
   * Draws a new play order that starts with the current track, so all the others follow it.
   */
  public void shuffle()
  {
    List<Integer> indexes = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      indexes.add(i);
    }
    Collections.shuffle(indexes, random);
    if (isValidIndex(currentIndex))
    {
      indexes.remove(Integer.valueOf(currentIndex));
      indexes.add(0, currentIndex);
    }
    order = new int[indexes.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = indexes.get(i);
    }
  }

  /**
   * Moves to the track after the current one in play order (the first with none current). In
   * ONE_TRACK a track that ended stays current. Past the last track ALL_TRACKS starts over, and
   * otherwise the current track stays and false is returned.
   */
  public boolean moveToNext(AdvanceReason reason)
  {
    if (items.isEmpty()) {
      return false;
    }
    if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && (isValidIndex(currentIndex))) {
      return true;
    }
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size())
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /**
   * Moves to the track before the current one in play order. Before the first, ALL_TRACKS goes
   * to the last, and otherwise nothing moves and false is returned.
   */
  public boolean moveToPrevious()
  {
    if (items.isEmpty()) {
      return false;
    }
    int position = positionOf(currentIndex) - 1;
    if (position < 0)
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = items.size() - 1;
    }
    currentIndex = indexAt(position);
    return true;
  }

  private int positionOf(int index)
  {
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return index;
    }
    if (order == null) {
      shuffle();
    }
    for (int position = 0; position < order.length; position++) {
      if (order[position] == index) {
        return position;
      }
    }
    return -1;
  }

  private int indexAt(int position)
  {
    return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
  }

  /**
   * Playlists have no locks: the screen and AudioService use them on the main thread only.
   */
  public static void checkState()
  {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("A playlist is used off the main thread");
    }
  }

  /**
   * A playlist whose tracks all ship in the assets never changes and is built on the spot. One
   * with tracks on the network goes through the playlist manager: expanded, kept as JSON and
   * refreshed on request.
   */
  public static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    String[] files = res.getStringArray(filesRes);
    for (int i = 0; i < files.length; i++)
    {
      AudioItem item = new AudioItem(files[i], null, null, AudioItem.TrackType.valueOf(types[i]));
      if ((item.trackType.isLiveStream()) || (!item.isAsset())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from the track arrays: file i with title i, description i and type i (a
   * TrackType name). The manager's worker thread runs it, and a cancel from the main thread stops
   * it between tracks.
   */
  public static class PlaylistExpander
  {
    private enum ExpanderState
    {
      PENDING, EXPANDING, DONE
    }

    public String id;
    public String name;
    /**
     * The asset folder of the tracks; it names the playlist too when no id is given.
     */
    public String path;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String settings;
    public String properties;
    public String options;
    public String extras;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile ExpanderState state = ExpanderState.PENDING;
    private volatile boolean cancelled;

    /**
     * A new playlist named after the app.
     */
    public PlaylistExpander(Context context)
    {
      this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Rebuilds an existing playlist: its id is the path it was built from.
     */
    public PlaylistExpander(String id, String name)
    {
      this.id = id;
      this.name = name;
      this.path = id;
    }

    public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      Resources res = context.getResources();
      return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      state = ExpanderState.EXPANDING;
      for (int i = 0; (i < files.length) && (!cancelled); i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
      }
      state = ExpanderState.DONE;
      return this;
    }

    /**
     * The expanded playlist, or null when cancelled or when it has no tracks.
     */
    public Playlist getPlaylist()
    {
      return (cancelled) || (items.isEmpty()) ? null : build();
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist(id != null ? id : path, name);
      playlist.folder = path;
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      playlist.settings = settings;
      playlist.properties = properties;
      playlist.options = options;
      playlist.extras = extras;
      playlist.items.addAll(items);
      return playlist;
    }

    public void cancel()
    {
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public boolean isPending()
    {
      return state == ExpanderState.PENDING;
    }

    public boolean isExpanding()
    {
      return state == ExpanderState.EXPANDING;
    }
  }

  /**
   * Reads and writes a playlist as a JSON file in the app's private files. open() finds the file
   * and its time of writing, load() reads it; a cancel from the main thread sets CANCELLING, which
   * ends as CANCELLED.
   */
  public static class PlaylistLoader
  {
    public enum LoaderState
    {
      IDLE, LOADING, SAVING, CANCELLING, CANCELLED
    }

    public volatile LoaderState state = LoaderState.IDLE;
    /**
     * When the opened file was written, in ms since the epoch.
     */
    public long timestamp;
    private Playlist playlist;
    private String filename;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public void open(Context context, String filename) throws IOException
    {
      if (!begin(LoaderState.LOADING)) {
        return;
      }
      File file = context.getFileStreamPath(filename);
      if (!file.isFile()) {
        end();
        throw new FileNotFoundException(file.getPath());
      }
      this.filename = filename;
      timestamp = file.lastModified();
    }

    /**
     * The playlist of the opened file; a file that isn't a playlist's JSON gives an IOException.
     */
    public Playlist load(Context context) throws IOException
    {
      if (!begin(LoaderState.LOADING)) {
        return null;
      }
      InputStream in = context.openFileInput(filename);
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
        playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
      }
      catch (JSONException | IllegalArgumentException e)
      {
        throw new IOException(e);
      }
      finally
      {
        in.close();
        end();
      }
      return playlist;
    }

    public void save(Context context, String filename) throws IOException
    {
      if (!begin(LoaderState.SAVING)) {
        return;
      }
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try
      {
        out.write(toJson(playlist).toString().getBytes("UTF-8"));
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
      finally
      {
        out.close();
        end();
      }
    }

    private boolean begin(LoaderState next)
    {
      if ((state == LoaderState.CANCELLING) || (state == LoaderState.CANCELLED))
      {
        state = LoaderState.CANCELLED;
        return false;
      }
      state = next;
      return true;
    }

    private void end()
    {
      state = state == LoaderState.CANCELLING ? LoaderState.CANCELLED : LoaderState.IDLE;
    }

    public boolean isLoading()
    {
      return state == LoaderState.LOADING;
    }

    public boolean isSaving()
    {
      return state == LoaderState.SAVING;
    }

    public boolean isCancelling()
    {
      return state == LoaderState.CANCELLING;
    }

    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException
    {
      JSONObject json = new JSONObject();
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("folder", playlist.folder);
      json.put("type", playlist.type.name());
      json.put("ownerClassName", playlist.ownerClassName);
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("settings", playlist.settings);
      json.put("properties", playlist.properties);
      json.put("options", playlist.options);
      json.put("extras", playlist.extras);
      json.put("currentIndex", playlist.currentIndex);
      if (playlist.order != null)
      {
        JSONArray order = new JSONArray();
        for (int index : playlist.order) {
          order.put(index);
        }
        json.put("order", order);
      }
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items)
      {
        JSONObject jsonItem = new JSONObject();
        jsonItem.put("uri", item.uri);
        jsonItem.put("title", item.title);
        jsonItem.put("artist", item.artist);
        jsonItem.put("album", item.album);
        jsonItem.put("year", item.year);
        jsonItem.put("description", item.description);
        jsonItem.put("trackType", item.trackType.name());
        items.put(jsonItem);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
      playlist.folder = json.optString("folder", null);
      playlist.type = PlaylistType.valueOf(json.getString("type"));
      playlist.ownerClassName = json.optString("ownerClassName", null);
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.settings = json.optString("settings", null);
      playlist.properties = json.optString("properties", null);
      playlist.options = json.optString("options", null);
      playlist.extras = json.optString("extras", null);
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++)
      {
        JSONObject jsonItem = items.getJSONObject(i);
        AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", null),
            jsonItem.optString("description", null), AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
        item.artist = jsonItem.optString("artist", null);
        item.album = jsonItem.optString("album", null);
        item.year = jsonItem.optString("year", null);
        playlist.items.add(item);
      }
      JSONArray order = json.optJSONArray("order");
      if (order != null)
      {
        playlist.order = new int[order.length()];
        for (int i = 0; i < playlist.order.length; i++) {
          playlist.order[i] = order.getInt(i);
        }
      }
      playlist.setCurrentIndex(json.getInt("currentIndex"));
      return playlist;
    }
  }
}

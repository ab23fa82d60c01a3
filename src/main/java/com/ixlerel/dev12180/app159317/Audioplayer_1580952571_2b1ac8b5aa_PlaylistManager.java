/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts that carry the filename, playlist id
 * or status name. A load fills the static current playlist. An expand rebuilds that playlist from
 * four string-array resources and can then save it, and a save writes the current playlist to a
 * file. After construction, every status change goes through setStatus, which keeps the volatile
 * field and a shared-preferences entry in step so static helpers can query progress from any
 * context. Cancel intents take effect in onStartCommand on the main thread, before they reach the
 * worker queue, by setting a flag and cancelling the active loader or expander.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager extends IntentService
{
  /**
   * These action, broadcast and extra keys get their values in the static block at the end, which
   * builds most of them from getActionPrefix.
   */
  public static final String ACTION_LOAD;
  public static final String ACTION_EXPAND;
  private static final String EXTRA_FILENAME;
  private static final String ACTION_SAVE;
  private static final String ACTION_CANCEL;
  private static final String EXTRA_STATUS;
  private static final String EXTRA_PLAYLIST_ID;
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  /**
   * Shared across handled intents and with the static accessors: a successful load or expand
   * replaces it, and expand and save read it.
   */
  private static Playlist currentPlaylist;
  public static final String BROADCAST_PLAYLIST_LOADED;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED;
  public static final String BROADCAST_PLAYLIST_SAVED;
  public static final String BROADCAST_PLAYLIST_EXPANDED;
  private LocalBroadcastManager broadcaster;
  private static final String EXTRA_BINDINGS_RES_ID;
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID;
  public static final String BROADCAST_ERROR;
  /**
   * These four fields are volatile because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Only onStartCommand sets this, and nothing shown clears it, so later load and expand intents
   * handled by the same instance are reported as cancelled.
   */
  private volatile boolean cancelled;
  private static final String BROADCAST_CATEGORY;
  private static final String EXTRA_PLAYLIST_MAX_AGE;
  private static final String PM_PREFS;
  public Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager()
  {
    // The string names the worker thread that runs onHandleIntent.
    super("Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
    return;
  }

  static Intent createLoadIntent(Context context, String filename)
  {

    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check when loading.
    intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);

    return intent;
  }

  /**
   * Opens the file first to get its timestamp, then loads only if the loader was not cancelled and
   * the file passes the age check. It returns null for a cancelled, stale, missing or unreadable
   * file, and status tells the last three apart. A cancelled loader leaves status as LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader == null)
    {
      return null;
    }
    
      Playlist playlist = null;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.isCancelling()))
        {
          return playlist;
        }

        // Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, which is over
        // maxAge, so the result is STALE. A negative age, meaning a timestamp in the future, is
        // also treated as stale.
        long age = now - this.loader.timestamp;
        if (maxAge > 0)
        {
          if ((age < 0) || (age > maxAge))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        playlist = this.loader.load(this);
        setStatus(PlaylistStatus.FRESH);
  
        // AudioService gets the playlist before onHandleIntent stores it and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
       
      }
      catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
  }

  /**
   * Single prefix for every action and broadcast name, so senders and receivers match.
   */
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast.
   * Otherwise it saves and broadcasts either SAVED or the error.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || 
      ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any earlier loader, so onDestroy and a cancel act on this save.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  // The status is also stored in shared preferences so the static queries below can read it.
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(BROADCAST_CATEGORY);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(broadcast);
  }
  /**
   * commit() writes synchronously, so a readStatus call from another component right after sees
   * the new value.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  /**
   * The status name comes from the field, so each caller sets the status first. Filename and id
   * are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(BROADCAST_CATEGORY);
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(broadcast);
  }
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Both queries read the persisted status rather than the instance field, so they work without a
   * reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  /**
   * Returns UNKNOWN when nothing is stored. Stored values always come from name(), which valueOf
   * maps back to the constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
    if ((prefs == null) || (!prefs.contains("STATUS")))
      return status;
    return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent call, so the broadcaster is ready before any
    // broadcast is sent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Otherwise a running load or save is marked cancelling,
    // and a pending or running expansion is cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isExpanding()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing. A cancel intent also does nothing here, because onStartCommand
    // has already acted on it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        String filename;

        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the default of 86400000 ms is 24 hours. createLoadIntent
        // always supplies 0.
        long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 86400000L);

        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A result is reported only when neither the flag, the loader nor the expander shows a
          // cancel. A null playlist here means stale, missing or unreadable, and is sent as
          // NOT_LOADED with the status name.
          if ((!this.cancelled)
              && ((this.loader == null) || (!this.loader.isCancelled()))
              && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(BROADCAST_CATEGORY);
              // The playlist is stored before the broadcast, so receivers calling
              // getCurrentPlaylist see it.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(broadcast);
              return;
            }

              Intent broadcast = new Intent();
              broadcast.setAction(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.BROADCAST_CATEGORY);
              broadcast.putExtra(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.EXTRA_STATUS, this.status.name());
              broadcast.putExtra(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.EXTRA_FILENAME, filename);

              broadcaster.sendBroadcast(broadcast);
          
          } else {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }

      }
      else if (ACTION_EXPAND.equals(action)) {
        // Expansion works on the playlist from the last successful load or expand.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;

          boolean saveExpanded = false;
          // An absent resource id reads as 0.
          int bindingsId = intent.getIntExtra(EXTRA_BINDINGS_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
            saveExpanded = true;
          }

          Playlist expandedPlaylist = null;

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (this.expander != null) {
                // The four arrays go to expand in the order filenames, titles, descriptions,
                // types.
                String[] audioFilenames = res.getStringArray(bindingsId);
                String[] audioTitles = res.getStringArray(titlesId);
                String[] audioDescriptions = res.getStringArray(descriptionsId);
                String[] audioTypes = res.getStringArray(trackTypesId);

                // The source playlist's settings, properties, options and extras are carried over
                // to the expander before expand runs.
                this.expander.settings = playlist.settings;
                this.expander.properties = playlist.properties;
                this.expander.options = playlist.options;
                this.expander.extras = playlist.extras;

                expandedPlaylist = this.expander.expand(audioFilenames, audioTitles, audioDescriptions, audioTypes).getPlaylist();
              }
            }
          }

          // A cancel that arrives while expand runs throws away any result, and the original id is
          // reported.
          if ((this.expander != null) && 
            (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            // Order: status, then AudioService, then replacing currentPlaylist and broadcasting,
            // then the optional save.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(BROADCAST_CATEGORY);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcast);
            }

            if (saveExpanded)
              savePlaylist(expandedPlaylist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the static current playlist holds, which may be null, and savePlaylist
        // then reports an error.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else
        ACTION_CANCEL.equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so a cancel can reach a loader or expander that is busy on the
    // worker thread.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        }

        if (this.expander != null) {
          this.expander.cancel();
        }

        // stopSelf triggers onDestroy, which also cancels any pending expansion.
        stopSelf();
      }
    }

    // The super call queues every intent for onHandleIntent, cancel intents included.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * getActionPrefix is static, so this block can call it to build the names.
   */
  static
  {
    BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    ACTION_LOAD = getActionPrefix() + "action.LOAD";
    ACTION_SAVE = getActionPrefix() + "action.SAVE";
    ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    // Extra keys use a shorter prefix than the actions, so senders must use these constants and
    // not the action prefix.
    EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
    EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
    EXTRA_PLAYLIST_MAX_AGE = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    EXTRA_BINDINGS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    PM_PREFS = "com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager";
  }
}

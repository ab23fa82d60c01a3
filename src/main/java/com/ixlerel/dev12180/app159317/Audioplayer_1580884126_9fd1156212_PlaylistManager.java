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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 */
public class Audioplayer_1580884126_9fd1156212_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance within the process. A successful load or
     * expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Used for reading and writing a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Used for expanding compact playlist data.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether any operations of this service are currently cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * To send local broadcasts to any listener within this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1580884126_9fd1156212_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580884126_9fd1156212_PlaylistManager");
    }

    /**
     * Creates an intent to load/parse a playlist.
     *
     * @param context  The application's context.
     * @param filename Name of the file to load the playlist from.
     * @return The intent used for loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives ACTION_LOAD.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1580884126_9fd1156212_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);

        // a maximum age of 0 disables the freshness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads a playlist from persistent storage.
     *
     * @param filename      Name of the file to load the playlist from.
     * @param maxAgeMillis  Maximum allowed age (in milliseconds) of the loaded playlist.
     *                      A freshness value <= 0 deactivates checking the age.
     * @return A Playlist object or {@code null} if no data could be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a successful read within the age limit.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if ( loader == null )
            return playlist;

        try {
            // Age is measured from before the read starts. Example: timestamp 1000, now 5000 gives
            // age 4000, which is stale when maxAgeMillis is 3600.
            long nowMillis = System.currentTimeMillis();
            loader.read(this, filename);
            // A failed read sets ERROR_LOADING. A cancelled read leaves the status as the caller
            // set it. The caller checks cancellation after this returns.
            if ( loader.isCancelled()  ||  loader.hasFailed() ) {
                if ( loader.hasFailed() )
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long ageMillis = nowMillis - loader.timestamp;
            boolean freshnessEnabled = maxAgeMillis > 0;
            // A timestamp in the future (negative age) also counts as stale, but only when the
            // check is enabled.
            if ( freshnessEnabled && (ageMillis < 0  ||  ageMillis > maxAgeMillis) ) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores and broadcasts the playlist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes a playlist.
     *
     * @param playlist The playlist to write out.
     * @param filename The filename to use.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING. The broadcast
        // may then carry no filename.
        if ( playlist == null  ||  filename == null  ||  "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is persisted before the write. isSaving then reports true, and onDestroy does not
        // cancel the loader during the write.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader from an earlier load, so cancelling affects only this write.
        loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null )
            return;

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every action and broadcast name starts with this prefix. Senders and receivers must agree on
     * it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580884126_9fd1156212.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Persistently stores the status of the manager.
     *
     * @param newStatus The current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Keeps the field and the stored preference in step. The static is* checks read only the
        // stored value.
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Static fields initialise in textual order, so these and the BROADCAST_ names must stay after
     * ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX        = getActionPrefix();
    private static final String ACTION_LOAD          = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL        = ACTION_PREFIX + "action.CANCEL";

    public static final String  PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580884126_9fd1156212.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra keys are literal strings, not derived from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcasts an error occurred when loading/expanding/saving a playlist.
     *
     * @param filename   Name of the playlist file, may be {@code null}.
     * @param playlistId Identifier of the playlist, may be {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so callers call setStatus first to report the cause,
        // such as a cancel versus an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if ( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);

        if ( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Informs any listener of a freshly saved playlist.
     *
     * @param filename Name of the file the playlist was saved under.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Persistently saves the status of a playlist.
     *
     * @param key   Identifier of the status value.
     * @param value The status of a file or playlist.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readers see the new status
        // before the next step runs.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if ( settings == null )
            return;

        SharedPreferences.Editor editor = settings.edit();
        if ( editor == null )
            return;

        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Persistently reads the status of a file/playlist.
     *
     * @param context Context used to access the shared preferences.
     * @return The status of a playlist.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
        // the stored name matches no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        if ( settings != null  &&  settings.contains(PREF_STATUS) )
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * @param context Context used to access the shared preferences.
     * @return {@code true} if this service is currently busy with expanding a playlist. {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context used to access the shared preferences.
     * @return {@code true} if this service is currently busy with loading/parsing a playlist. {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context used to access the shared preferences.
     * @return {@code true} if this service is currently busy with saving a playlist. {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, because an expand may end with a save.
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress is allowed
        // to finish.
        if ( status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isReading()  ||  loader.isWriting()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ( expander != null  &&  (expander.isRunning()  ||  expander.isPending()) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time, in order, on its worker thread.
        if ( intent == null )
            return;

        String action = intent.getAction();
        if ( ACTION_LOAD.equals(action) ) {
            // LOADING is persisted before the filename is validated.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day: 24 * 3600 * 1000 = 86,400,000 ms.
            // createLoadIntent passes 0 to disable the check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

            if ( filename == null  ||  "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation overrides any loaded result. A cancelled expander from an earlier
            // expand also counts.
            if ( cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if ( playlist != null ) {
                if ( playlist != null ) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent2);
            }

        } else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist set earlier by a load or setCurrentPlaylist.
            Playlist playlist = currentPlaylist;

            if ( playlist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else {
                // All four ids must be supplied. Id 0 is not a valid resource, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // An empty filename disables saving. A null filename reaches savePlaylist, which
                // reports ERROR_SAVING.
                if ( !"".equals(filename) )
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist2 = null;
                // The cancelled flag, once set, applies to this instance until it is destroyed.
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if ( playlist != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        // A new expander replaces any earlier one. Creator, info, annotation and
                        // image are copied from the source playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if ( expander != null ) {
                            String[] audioItemUrls = res.getStringArray(filesResId);
                            String[] audioItemTitles = res.getStringArray(titlesResId);
                            String[] audioItemDescriptions = res.getStringArray(descResId);
                            String[] audioItemTrackTypes = res.getStringArray(trackTypesResId);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            playlist2 = expander.expand(audioItemUrls, audioItemTitles,
                                    audioItemDescriptions, audioItemTrackTypes).build();
                        }
                    }
                }

                // Cancelling during expansion discards the result, so nothing is stored or saved.
                if ( expander != null  &&  expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if ( playlist2 != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist2);
                    Playlist playlist3 = playlist2;
                    if (  playlist3 != null  )  {
                        Intent intent3 = new Intent();
                        intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = playlist3;
                        intent3.putExtra(EXTRA_PLAYLIST_ID, playlist3.id);
                        localBroadcastManager.sendBroadcast(intent3);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // The save runs only after the expanded broadcast has gone out.
                if ( save )
                    savePlaylist(playlist2, filename);
            }

        } else if ( ACTION_SAVE.equals(action) ) {
            // Saves whatever currentPlaylist holds. Null gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if ( ACTION_CANCEL.equals(action) ) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();

            if ( ACTION_CANCEL.equals(action) ) {
                // onStartCommand runs on the main thread as soon as the intent arrives. This lets
                // a cancel reach a job still running on the worker thread.
                cancelled = true;

                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if ( expander != null )
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels a running expander.
                stopSelf();
            }
        }
        // Also queues CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

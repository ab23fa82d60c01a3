/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: a load intent reads
 * a saved playlist file and checks its age, an expand intent builds a new playlist from the
 * current one plus four string-array resources, and a save intent writes the current playlist to a
 * file. Results go out as local broadcasts that carry a status name, a file name or a playlist id.
 * A successful load or expansion replaces the static current playlist, which the expand and save
 * actions then read. Every step writes its status both to a volatile field and to private shared
 * preferences, so the static query methods can answer from any context. A cancel intent is handled
 * in onStartCommand on the main thread and flags the loader or expander that is running.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results with local broadcasts.
 */
public class Audioplayer_1580959653_a2dfba2efa_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status written by setStatus; the broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service and stays set after the service
     * stops.
     */
    private static Playlist currentPlaylist;
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

	/**
	 * Both the ACTION_ and BROADCAST_ strings above begin with this prefix, while the EXTRA_ keys
	 * use a shorter one.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.";
	}

    public Audioplayer_1580959653_a2dfba2efa_PlaylistManager() {
        super("Audioplayer_1580959653_a2dfba2efa_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the
     * saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580959653_a2dfba2efa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * status still LOADING after a cancel. Example: with a max age of 86400000 and a file saved
     * 90000000 ms before start, the time span exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel it while load is
        // running.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel no status is set here, and the caller reads the loader's cancel flag.
                // A failure without an exception sets ERROR_LOADING.
                boolean cancelledOrError = loader.isCancelled() || loader.hasFailed();
                if (!cancelledOrError) {
                    // A negative span means the saved time is later than the start time; when an
                    // age limit is set, the check below treats that as not fresh.
                    long timeSpanMillis = start - loader.savedTimeMillis;
                    if (maxAgeMillisecs <= 0 || (timeSpanMillis >= 0 && timeSpanMillis <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the saved playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass, and a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These query methods read the persisted status, not the instance field, so they work when no
     * service instance is running; the value may be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == loadStatus(context);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs an exact enum constant name,
     * and persistStatus only ever stores status.name().
     */
    private static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(STATUS_KEY)) {
            final String persistedStatus = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(persistedStatus);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so destroying the service does
        // not cut short a write in progress.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long cacheMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);

                if (null != fileName && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, cacheMaxAgeMilliSecs);
                    // The cancel flags are checked before the result, so a load that finished
                    // after a cancel still reports CANCELLED_LOADING rather than success.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != loaded) {
                        if (null != loaded) {
                        	Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only on a load that
                            // succeeded and was not cancelled.
                            currentPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                    	Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion works on a snapshot of the current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the else branch reports
                // ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                if (null != original) {
                    String originalPlaylistId = original.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray is called on each of them below.
                    int placeholdersResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // The save happens only when the flag is set and the name is not empty;
                    // savePlaylist also rejects a null name.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (null != original) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander is created from the original id and name, and the lines
                            // below copy the rest of the metadata so the expanded playlist keeps
                            // it.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (null != expander) {
                                String[] placeholders = resources.getStringArray(placeholdersResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = original.description;
                                expander.category = original.category;
                                expander.imageUrl = original.imageUrl;
                                expander.extras = original.extras;
                                expanded = expander.expand(placeholders, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the result check, so a cancel during expand
                    // takes priority over a playlist that was built anyway.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (null != expanded) {
                        	Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if it is null, savePlaylist sends an
                // ERROR_SAVING broadcast.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the persisted value in step; broadcasts read the field and the static
     * queries read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    /**
     * The new loader wraps the playlist and replaces the field, so onDestroy sees the save loader;
     * the SAVING status set just before keeps onDestroy from cancelling it. A null playlist or an
     * empty name gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean fileNameNull = null == fileName || "".equals(fileName);
        if (null != playlist && !fileNameNull) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * they are not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows the setStatus call.
                editor.commit();
            }
        }
    }

}

/*
 * Runs as a background IntentService that loads, expands and saves playlists one request at a
 * time, reporting each outcome through local broadcasts. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * queries can read progress from any context without a reference to the service. A load hands the
 * result to AudioService and publishes it as the static current playlist. Expansion and saving
 * then work from that current playlist, so they depend on an earlier load, expand or
 * setCurrentPlaylist call. Cancel requests are handled on the main thread in onStartCommand, which
 * is why the state shared with the worker thread is volatile.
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

public class Audioplayer_1580957077_b2ac03f61a_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * SharedPreferences file holding the last status under STATUS_KEY; readStatus reads the same
     * file, so the two names must stay in step.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status; broadcastError and broadcastNotLoaded copy its name into
     * EXTRA_STATUS, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader, expander and cancelled fields are written on the worker thread and changed from
     * onStartCommand or onDestroy on the main thread; volatile makes those writes visible across
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance; it is written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    public Audioplayer_1580957077_b2ac03f61a_PlaylistManager() {
        super("Audioplayer_1580957077_b2ac03f61a_PlaylistManager");
    }

    static Intent newLoadIntent(Context ctx2, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx2, Audioplayer_1580957077_b2ac03f61a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above
        // zero. Without this extra, onHandleIntent defaults to 86400000 ms, one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file loads without error or cancellation and is fresh enough.
     * Example: with a max age of 86400000 and a stored timestamp two days old, the age is
     * 172800000, so the status becomes STALE and null comes back. A timestamp in the future gives
     * a negative age and is also treated as STALE. On cancellation no status is set here; the
     * caller records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxagemillisecs) {
        Playlist playlist = null;
        // Kept in a field so a cancel request arriving on the main thread can reach the running
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    if ((maxagemillisecs > 0) && ((age < 0) || (age > maxagemillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader to write it, moving the status through SAVING to SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    /**
     * Keeps the field and the stored value together. Call it before any broadcast, so receivers
     * that read the status through readStatus or EXTRA_STATUS see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, this.status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is already readable
     * when the broadcast that follows is sent.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistid) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1580957077_b2ac03f61a_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1580957077_b2ac03f61a_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1580957077_b2ac03f61a_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it converts the stored name
     * back to the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this manager, so they run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled unless a save is under way, so destroying the service does
        // not interrupt a write. An active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxagemillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing filename ends the load at once with ERROR_LOADING; the error
            // broadcast carries that same null or empty name.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }
            final Playlist loadedplaylist = loadPlaylist(filename, maxagemillisecs);
            // The request counts as cancelled if the flag is set or if the loader or an expander
            // left from an earlier request reports cancellation. A null result with no
            // cancellation sends NOT_LOADED, whose status extra explains why (for example STALE,
            // NOT_FOUND or ERROR_LOADING).
            if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                if (loadedplaylist != null) {
                    broadcastLoaded(filename, loadedplaylist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the static current playlist, so without an earlier load, expand
            // or setCurrentPlaylist it fails with ERROR_EXPANDING.
            final Playlist playlistforexpansion = getCurrentPlaylist();
            Playlist expandedplaylist = null;
            if (playlistforexpansion == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            // Each resource id defaults to 0 when its extra is absent, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // all four arrays.
            final int resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savefilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string disables saving. A missing filename with the flag set still
            // makes savetodisk true, and savePlaylist then reports ERROR_SAVING.
            final boolean savetodisk = (!"".equals(savefilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistforexpansion.id);
                return;
            } else if (playlistforexpansion != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander keeps the source playlist's id and title and copies its
                    // description, author, image and category. The new tracks come from the four
                    // resource arrays.
                    expander = new Playlist.PlaylistExpander(playlistforexpansion.id, playlistforexpansion.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(resid);
                        final String[] titles = res.getStringArray(titlesresid);
                        final String[] descs = res.getStringArray(descsresid);
                        final String[] types = res.getStringArray(typesresid);
                        expander.description = playlistforexpansion.description;
                        expander.author = playlistforexpansion.author;
                        expander.imageUrl = playlistforexpansion.imageUrl;
                        expander.category = playlistforexpansion.category;
                        expandedplaylist = expander.addTracks(files, titles, descs, types).build();
                    }
                }
            }
            // Checked after building, because a cancel from the main thread can mark the expander
            // cancelled while addTracks or build is running.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistforexpansion.id);
            } else if (expandedplaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which also becomes current
                // through broadcastExpanded.
                AudioService.onPlaylistExpanded(expandedplaylist);
                if (expandedplaylist != null) {
                    broadcastExpanded(expandedplaylist);
                }
                // Saving runs after EXPANDED is stored, so its SAVING then SAVED or ERROR_SAVING
                // status replaces EXPANDED in preferences.
                if (savetodisk) {
                    savePlaylist(expandedplaylist, savefilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistforexpansion.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently published; if none is, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is published before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            Audioplayer_1580957077_b2ac03f61a_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, this makes the playlist current before sending, but it carries only
     * the playlist id and no filename.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            Audioplayer_1580957077_b2ac03f61a_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * reporting each outcome through local broadcasts and keeping a status value in private shared
 * preferences. onHandleIntent dispatches LOAD, EXPAND and SAVE intents: a load reads a file
 * through a PlaylistLoader and checks its age, an expand builds a new playlist from four
 * string-array resources through a PlaylistExpander and may then save it, and a save writes
 * through a PlaylistLoader. The static currentPlaylist links these steps, because a successful
 * load or expand stores its result there and EXPAND and SAVE read it back. CANCEL is acted on in
 * onStartCommand so it can reach a job that is already running, and the static isBusy helpers let
 * other components read the stored status.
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

public class Audioplayer_1580958606_7fd77af647_PlaylistManager extends IntentService {

    /**
     * The job objects and status are volatile because the worker thread creates and updates them,
     * while onStartCommand and onDestroy read them on the main thread and mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is raised every
     * later LOAD or EXPAND handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580958606_7fd77af647.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFERENCE_FILE = "com.ixlerel.dev12180.app159317.Audioplayer_1580958606_7fd77af647.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. A successful load or expand stores its
     * playlist here, and EXPAND and SAVE use it as their input, so it must be loaded or set before
     * those intents arrive.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1580958606_7fd77af647_PlaylistManager() {
        // The name passed to the superclass labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1580958606_7fd77af647_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered; every broadcast method depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer created in savePlaylist, so it is left
        // alone. In other states a waiting or running loader, and in all states a waiting or
        // running expander, is stopped before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isWaiting() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // handling CANCEL here reaches a load or expand already in progress instead of waiting
            // behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours. createLoadIntent sends 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after the load returns and overrides any result. A
                    // playlist read just before CANCEL has its FRESH status replaced by
                    // CANCELLED_LOADING, and no loaded broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // the playlist to expand has already been set
                final Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    Playlist playlist;
                    final String playlistId = toExpand.id;
                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING after the expansion has already been
                    // broadcast.
                    final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the playlist's properties to the expander
                                expander.source = toExpand.source;
                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.teaser = toExpand.teaser;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The expander may be cancelled from the main thread while it builds. In that
                    // case any built playlist is discarded and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first. The broadcast then replaces
                        // currentPlaylist with the expanded playlist, so a following SAVE writes
                        // the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which is the
                // result of the last successful LOAD or EXPAND or the last setCurrentPlaylist
                // call.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh enough, and null otherwise. A
     * stale, missing or unreadable file sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
     * returns null without changing the status, and a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            playlist = null;
        } else {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    final long loadedAge = now - loader.timestamp;
                    // A non-positive maxAgeMs accepts any age. With a 24-hour limit, a timestamp
                    // 90,000,000 ms old gives loadedAge 90,000,000, which is above 86,400,000, so
                    // the result is STALE. A timestamp in the future gives a negative age and is
                    // also treated as stale.
                    if (maxAgeMs > 0 && (loadedAge < 0 || loadedAge > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Reports ERROR_SAVING without writing when there is no playlist or no usable filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Writing wraps the playlist in the loader type and replaces the loader field, which
            // is why onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            } else {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every change is stored at once, so the static helpers, which read only shared preferences,
     * see it from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFERENCE_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes the loaded playlist the shared current playlist, which EXPAND and SAVE read.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, so receivers can tell a stale, missing or
        // unreadable file apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included so receivers can tell which stage failed or was cancelled; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A maximum age of 0 makes the file acceptable however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580958606_7fd77af647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component even
     * when no service is running. EXPANDING counts as busy loading here.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        final boolean busy;
        final PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case LOADING:
            case EXPANDING:
                busy = true;
                break;
            default:
                busy = false;
                break;
        }
        return busy;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final boolean busy;
        final PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
                busy = true;
                break;
            default:
                busy = false;
                break;
        }
        return busy;
    }

    /**
     * EXPANDING also counts as saving because an EXPAND intent can end with a save.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        final boolean busy;
        final PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case SAVING:
            case EXPANDING:
                busy = true;
                break;
            default:
                busy = false;
                break;
        }
        return busy;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise the stored name, as written by
     * persistStatus, is converted back to the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_KEY_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a following EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1580958606_7fd77af647_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

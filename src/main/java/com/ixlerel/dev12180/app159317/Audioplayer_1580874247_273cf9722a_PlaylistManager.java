/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * intent action: it calls loadPlaylist or savePlaylist, or it builds an expanded playlist from
 * four string-array resources. The result lands in the static currentPlaylist, which
 * getCurrentPlaylist and setCurrentPlaylist share with other components. Every status change goes
 * through setStatus, which mirrors it into a private SharedPreferences file so the static
 * isLoading, isSaving and isExpanding queries work without a service instance. Cancellation
 * arrives through onStartCommand on the main thread and flags the loader and expander the worker
 * is using.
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
 * Queued intents are handled one after another on the worker thread, while onStartCommand and
 * onDestroy run on the main thread and may act while a request is still in progress.
 */
public class Audioplayer_1580874247_273cf9722a_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread. status is the in-memory copy of what setStatus
     * persists, and broadcastError and the NOT_LOADED broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this and nothing here resets it, so every later load or expand
     * handled by the same instance reports a cancel.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so a cancel or
     * onDestroy acts on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance stops.
     */
    private static Playlist currentPlaylist = null;

    // Constants
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // Default max age of the playlist = 24 hours

    // Actions (used by client apps to invoke services)
    public static final String ACTION_LOAD = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.action.CANCEL";

    // Intent Extras
    public static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts (sent by this service)
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.broadcast.ERROR";

    private static final String KEY_STATUS = "STATUS";
    /**
     * Private preferences file that this class writes only under KEY_STATUS, storing an enum name.
     */
    private static final String SETTINGS_FILE = "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager";

    public Audioplayer_1580874247_273cf9722a_PlaylistManager() {
        super("Audioplayer_1580874247_273cf9722a_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is used
     * however old it is; an intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580874247_273cf9722a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580874247_273cf9722a.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later ACTION_SAVE or ACTION_EXPAND works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs; every result goes through this in-process
        // manager, so only receivers registered with LocalBroadcastManager in this app see it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel a pending or running load, but never a save
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled even while the status is SAVING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: a null or empty filename fails at once with ERROR_LOADING, and a null
            // filename leaves the filename extra out of the error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel during the load still wins even
                // if a playlist was read; loadPlaylist has by then already passed it to
                // AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // If cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so a receiver calling getCurrentPlaylist sees
                        // the new playlist; status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so it needs a prior load or
                // setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = currentPlaylist.id;
                // A missing id extra falls back to 0, which names no resource, so callers must
                // pass all four array ids or getStringArray throws Resources.NotFoundException.
                final int filesResouceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding is off when the filename is the empty string; for a null
                // filename the flag is still read, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title from the current playlist, and the
                            // next lines copy creator, info, annotation and image, so these carry
                            // over while expand is fed the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResouceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // expand can be cut short by a cancel from onStartCommand or onDestroy; the result
                // is then discarded even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the newly built playlist; currentPlaylist is only replaced
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in this same worker call after the EXPANDED broadcast, so
                    // listeners see EXPANDED before SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is recent enough; otherwise it returns null and the status says why. A cancelled
     * loader returns null and leaves the status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check, and a timestamp in the future
                    // gives a negative age that also counts as stale. Example: with the default
                    // 86,400,000 ms and a playlist saved 25 hours ago, age is 90,000,000, so the
                    // status is STALE and the result null.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    /**
     * Every path other than a successful save, including a null playlist, a null or empty
     * filename, or an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader makes cancel and onDestroy see the save loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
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
        // The cancel intent is still queued here, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field before persisting; broadcastError reads the field, so callers must call
     * setStatus first for the broadcast to carry the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise the stored name is turned back into
     * the enum, the reverse of saveStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            retValue = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retValue;
    }

    /**
     * These read the persisted status, so they reflect the last step any instance of the service
     * recorded, even after it has stopped.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called only after loader.save succeeds and carries the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        final String action = Audioplayer_1580874247_273cf9722a_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
        saveIntent.setAction(action);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(Audioplayer_1580874247_273cf9722a_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Reports the current status, so the caller sets the failure status first; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_ERROR);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            expandIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(expandIntent);
    }
}

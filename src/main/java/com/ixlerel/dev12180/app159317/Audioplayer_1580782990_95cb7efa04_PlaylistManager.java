/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: each intent is queued
 * onto one worker thread, while cancel is acted on earlier in onStartCommand on the main thread.
 * Each job records its progress through setStatus, which keeps the value in a field and in
 * SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A finished load or expand stores its result in the static currentPlaylist before a
 * local broadcast announces it. SAVE, and expand with save-after, write the resulting playlist to
 * a file, and failures go out as an error broadcast carrying the current status name.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580782990_95cb7efa04_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
    private static final String BASE_ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.";
    private static final String ACTION_PREFIX = BASE_ACTION_PREFIX + "action.";

    static final String ACTION_LOAD = ACTION_PREFIX +  "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
    static final String BROADCAST_ACTION_ERROR = BASE_ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // intent and broadcast extras:
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // parameters for the EXPAND action:
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    
    private static final String STATUS_PREFERENCES = "com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Returns the prefix that every action and broadcast action here begins with.
     */
    public static String getActionPrefix() {
        return BASE_ACTION_PREFIX;
    }
    
    /**
     * Builds a LOAD request with max age 0, which loadPlaylist treats as accepting a saved file of
     * any age; without that extra the worker falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580782990_95cb7efa04_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load any time
        return intent;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any component holding a
     * context; EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by all service instances and callers for the life of the process; the service sets it
     * just before sending a loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1580782990_95cb7efa04_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580782990_95cb7efa04_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is rejected without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns because a cancel can arrive on the main
                    // thread while loadPlaylist runs; CANCELLED_LOADING then overrides whatever
                    // status loadPlaylist set, and any playlist read is not announced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The not-loaded broadcast carries the status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist; with none set it fails straight
                // away as ERROR_EXPANDING.
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist != null) {
                    // The track data comes from the string-array resources named by the extras.
                    final Resources resources = getResources();
                    Playlist resultPlaylist = null;
                    // Each id defaults to 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that doesn't resolve, and nothing here
                    // catches it.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a filename other than the empty string; a null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING through an
                    // error broadcast.
                    final boolean saveAfterExpanding =
                             ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before the expander was created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null && resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the source playlist's id and title, and
                            // these assignments carry its remaining metadata into the built
                            // result.
                            expander.author = playlist.author;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after building because onStartCommand may cancel the expander while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (resultPlaylist != null) {
                        // Order: status becomes EXPANDED, AudioService is told, then the broadcast
                        // makes the result the current playlist, and only then does the optional
                        // save run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        broadcastPlaylistExpanded(resultPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action) ) {
                // SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
                // that playlist or the filename is null.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action) ) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) ) {
                // All three signals are raised because the worker checks cancelled before
                // expanding and the loader or expander state after their work returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, so IntentService queues it
                // like any other and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the persisted status so onDestroy and the broadcasts can read it without going to
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in
        // this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished background work, but let a save complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished expansion is cancelled even when a save would follow it.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, unlike apply.
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the current playlist before sending lets receivers call getCurrentPlaylist and
        // get the expanded one; a null playlist sends nothing.
        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed, so callers set the status first;
        // load and save failures pass a filename, expand failures pass the playlist id instead.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with the expanded broadcast, the playlist is stored before receivers are told, and a
        // null playlist sends nothing.
        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1580782990_95cb7efa04_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates a fresh loader and keeps it in the field so onStartCommand and onDestroy can cancel
     * it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so age is measured from when the load began.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Only use the file if it is not older than maxAge (0 accepts any age)
                long age = currentTime - loader.savedTimeMillis;
                // Example: maxAge 86,400,000 and a file saved two hours earlier gives age
                // 7,200,000, accepted as FRESH; a file saved three days earlier, or with a saved
                // time after currentTime, is STALE and null is returned.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    // Old/stale
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * On success it returns right after the saved broadcast; every other path, whether a null
     * playlist, a null or empty filename or an IOException, falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and the SAVING status keeps onDestroy from
            // cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}

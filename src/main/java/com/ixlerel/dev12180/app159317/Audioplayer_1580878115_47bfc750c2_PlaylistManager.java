/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. The current playlist sits in a static field that outlives any one
 * service instance: a successful load or expand stores it there, and a later expand or save reads
 * it back. Each step's status is written to a field and to SharedPreferences, so the static
 * queries at the bottom can read it from any context without a running service. A cancel request
 * is acted on in onStartCommand on the main thread. It sets volatile flags and cancels the live
 * loader or expander while onHandleIntent may still be running. An expand or save finds nothing to
 * work on until a load has stored a playlist.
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
 * An IntentService handles queued intents one at a time on one worker thread, so a cancel intent
 * would only reach onHandleIntent after the running job ends; that is why cancelling happens in
 * onStartCommand.
 */
public class Audioplayer_1580878115_47bfc750c2_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_LOAD_PLAYLIST = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.CANCEL";

    public static final String BCAST_PLAYLIST_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_ERROR = "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";

    /**
     * Static, so it survives between service instances. It is written by the two success
     * broadcasts and setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
     * main thread; a save replaces it with a writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand in this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; the error broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1580878115_47bfc750c2_PlaylistManager() {
        super("Audioplayer_1580878115_47bfc750c2_PlaylistManager");
    }

    // Intent factory
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillisecs >
        // 0), so the file loads however old it is.
        Intent loadIntent = new Intent(Audioplayer_1580878115_47bfc750c2_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1580878115_47bfc750c2_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1580878115_47bfc750c2_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1580878115_47bfc750c2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Rejected before any loader exists; the error broadcast then carries status
                // ERROR_LOADING and no filename extra when filename is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Tested after the load because a cancel makes loadPlaylist return null. The
                // expander field keeps its value from an earlier expand in this instance, so that
                // expander's cancelled state also counts here.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast intent that playlist was loaded
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Broadcast intent, so we know there was a problem loading the playlist (e.g., the playlist file doesn't exist)
                    broadcastPlaylistLoadError(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or expand stored; with none it
                // fails at the else branch, with no filename or id.
                final Playlist templatePlaylist = Audioplayer_1580878115_47bfc750c2_PlaylistManager.loadedPlaylist;

                if (templatePlaylist != null) {
                    Playlist playlist = null;
                    final String templatePlaylistId = templatePlaylist.playlistId;
                    // Each id must name a string array resource, because getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0, and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename passes the "" test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Covers a cancel that arrived before the expander was created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.playlistId);
                        return;
                    } else if (templatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expandTracks runs so onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.playlistId, templatePlaylist.sourceId);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The template supplies the folder, title, owner and description;
                                // only the tracks come from the resource arrays.
                                expander.trackFolder = templatePlaylist.trackFolder;
                                expander.title = templatePlaylist.title;
                                expander.ownerName = templatePlaylist.ownerName;
                                expander.description = templatePlaylist.description;
                                playlist = expander.expandTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel wins even when expandTracks produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast then replaces
                        // loadedPlaylist with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save overwrites the EXPANDED status with SAVING and then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current static playlist; savePlaylist handles a null playlist or
                // filename by broadcasting ERROR_SAVING.
                savePlaylist(Audioplayer_1580878115_47bfc750c2_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand (see `cancelled`).
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so it can reach a job already
        // running in onHandleIntent.
        if (intent != null && ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly; the expander has a cancel
                // method.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still queues the cancel intent, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status as LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load so the age is measured from when the request started.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Treat the playlist as stale if it is older than the maximum age
                    final long ageMillisecs = currentTime - loader.lastModified;
                    // Example: max age 86400000 and a file modified two days earlier gives age
                    // 172800000 > 86400000, so STALE and null. A negative age, from a lastModified
                    // later than now, is also stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here; loadedPlaylist is only replaced
                        // later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING; a write IOException does too.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy skips cancelling
            // it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; readStatus uses valueOf, so renaming a constant makes
                // older stored values fail to parse.
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending so receivers that call getLoadedPlaylist see the new
            // playlist.
            Audioplayer_1580878115_47bfc750c2_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(Audioplayer_1580878115_47bfc750c2_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1580878115_47bfc750c2_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoadError(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
        // loader was cancelled without the cancelled flag.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1580878115_47bfc750c2_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when non-null, so receivers must allow for a missing filename or
        // playlist id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is left alone so a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isActive() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // The expander is cancelled whether it is still running or already done.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1580878115_47bfc750c2_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * The static queries read the persisted status, so they work from any ContextWrapper without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving too, so isLoading and isSaving are both true during an
        // expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Without a stored STATUS key, UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the ACTION_ and BCAST_ strings above but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.";
    }

}

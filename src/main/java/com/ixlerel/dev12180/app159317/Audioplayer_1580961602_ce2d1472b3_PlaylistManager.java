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
 * An {@link IntentService} subclass for loading-, saving- and expanding playlists asynchronously in the background.
 */
public class Audioplayer_1580961602_ce2d1472b3_PlaylistManager extends IntentService {

    /**
     * Create Intent for action LOAD playlist from the given filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 accepts a playlist file of any age; leaving the extra out would instead
        // apply the 24-hour default in onHandleIntent.
        Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audioplayer_1580961602_ce2d1472b3_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, filename);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentLoad;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1580961602_ce2d1472b3_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the prefix of the manager's actions and broadcasts.
     *
     * @return unique name prefix
     */
    public static String getActionPrefix() {
        // Only actions and broadcasts share this prefix. The extras use a shorter prefix, so
        // filtering on this one never matches an extra key.
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted in shared preferences rather than the service field, so callers
     * need no running service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final boolean isExpanding = (readStatus(context) == PlaylistStatus.EXPANDING);

        return isExpanding;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expand rebuilds the current playlist.
        final boolean isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return isLoading;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end by saving the result when
        // requested.
        final boolean isSaving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return isSaving;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580961602_ce2d1472b3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The status of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast manager for sending broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True once a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * Action to load a playlist from the file given in {@link #EXTRA_FILENAME}.
     * Audioplayer_1580961602_ce2d1472b3_PlaylistManager <code>broadcasts</code>
     * <ul>
     * <li>
     * {@link #BROADCAST_ERROR} if no file name was given or the loading
     * operation was cancelled.
     * </li>
     * <li>
     * {@link #BROADCAST_NOT_LOADED} if the playlist could not be loaded.
     * </li>
     * <li>
     * {@link #BROADCAST_LOADED} if the playlist could be loaded.
     * </li>
     * </ul>
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist with the tracks from the string
     * array resources given in the extras.
     * Audioplayer_1580961602_ce2d1472b3_PlaylistManager <code>broadcasts</code>
     * <ul>
     * <li>{@link #BROADCAST_ERROR} if the playlist could not be expanded or
     * the expanding operation was cancelled.</li>
     * <li>{@link #BROADCAST_EXPANDED} if the current playlist could be expanded.
     * </li>
     * </ul>
     * If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded playlist is
     * saved afterwards.
     */
    private static final String ACTION_EXPAND = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist to the file given in {@link #EXTRA_FILENAME}.
     * Broadcasts:
     * <ul>
     * <li>{@link #BROADCAST_ERROR} when the playlist could not be saved.</li>
     * <li>{@link #BROADCAST_SAVED} when the playlist was successfully saved.</li>
     * </ul>
     */
    private static final String ACTION_SAVE = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.action.SAVE";

    /**
     * Action to cancel the running loading or expanding operation and stop
     * the service.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.action.CANCEL";

    /**
     * This broadcast is sent when a playlist could not be loaded.
     */
    private static final String BROADCAST_NOT_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This is a broadcast that is sent when a new playlist has been loaded
     * successfully.
     */
    private static final String BROADCAST_LOADED = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * This boolean extra specifies if the current playlist should be saved
     * after successfully expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is a broadcast that is sent when a current playlist has been expanded successfully.
     */
    private static final String BROADCAST_EXPANDED = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * This is a broadcast that is sent when a new playlist has been saved successfully.
     */
    private static final String BROADCAST_SAVED = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The ID of the playlist a broadcast refers to.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String array resource ID with the track files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";

    /**
     * String array resource ID with the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * String array resource ID with the track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * String array resource ID with the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";

    /**
     * The common prefix of the actions and broadcasts of
     * Audioplayer_1580961602_ce2d1472b3_PlaylistManager.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.";

    /**
     * This is a broadcast that is sent when an error has occurred loading,
     * expanding or saving a playlist, or when one of these operations was
     * cancelled.
     */
    private static final String BROADCAST_ERROR = "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the manager's current {@link PlaylistStatus}, sent with the
     * error and not-loaded broadcasts.
     *
     * @see PlaylistStatus
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";

    /**
     * Key of the status stored in the shared preferences.
     */
    private static final String DATA_STATUS = "STATUS";

    /**
     * The maximum age in milliseconds of the playlist file to accept.
     * Set it to 0 to accept a playlist of any age.
     * If omitted, a maximum age of 24 hours is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Record the current status and store it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts' status extra. The preference is what the static is*
        // queries read. Both must change together.
        this.status = status;
        writeStatus(DATA_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Audioplayer_1580961602_ce2d1472b3_PlaylistManager has finished saving a file. Broadcast a message
        // that this activity has finished saving a file.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with the current status.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        // Audioplayer_1580961602_ce2d1472b3_PlaylistManager has encountered an error. Broadcast a message to
        // indicate the error and provide information about what kind of
        // error it was.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError
        // for the broadcast to report the right state.
        intent.putExtra(EXTRA_STATUS, status.name());
        // We will also specify the file name for this error
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // We will also specify the playlist ID for this error
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(DATA_STATUS)) {
                final String statusAsString = prefs.getString(DATA_STATUS,
                        PlaylistStatus.UNKNOWN.name());

                // valueOf throws IllegalArgumentException if the stored string is not an exact
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return status;
    }

    /**
     * Write the current status in the shared preferences.
     */
    private void writeStatus(String key, PlaylistStatus statusToWrite) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580961602_ce2d1472b3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusToWrite.name());
                // commit writes synchronously, so a status read right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    public Audioplayer_1580961602_ce2d1472b3_PlaylistManager() {
        // IntentService uses this name for its single worker thread. That thread handles queued
        // intents one at a time.
        super("Audioplayer_1580961602_ce2d1472b3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast path can use
        // broadcastManager without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void savePlaylist(final Playlist currentPlaylist,
                              final String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with the filename in the broadcast.
        if ((currentPlaylist != null)
                && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the given file.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so receivers querying isSaving already
                // get false.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                // Just in case the playlist file could not be written
                e.printStackTrace();
            }
        }
        // We reach this point if the playlist could not be written:
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // Prevent loading or expanding from continuing after we have been destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly; the expander has its
                    // own cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an empty filename reports
                // ERROR_LOADING only after isLoading briefly returned true.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours.
                long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                // Without a file name there is nothing to load, so we return an error.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //Create Broadcast intent for the current error status.
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename,
                        maxPlaylistAgeInMillis);

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // Loading was cancelled: broadcast an error.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Create Broadcast intent for the current error status.
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the newly loaded one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // We also put the playlist ID into the broadcast.
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left. It is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(errorIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before checking for a current playlist, so isLoading and isSaving return
                // true while this runs.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Missing resource IDs default to 0.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(
                                        filesResId);
                                final String[] titles = res.getStringArray(
                                        titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's id, title and
                                // metadata; only the tracks are added.
                                expander.description = currentPlaylist.description;
                                expander.coverArt = currentPlaylist.coverArt;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        // Expanding was cancelled: broadcast an error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // We also broadcast the playlist ID.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers of BROADCAST_EXPANDED read the
                            // expanded playlist through getCurrentPlaylist.
                            Audioplayer_1580961602_ce2d1472b3_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // We reach this point if the current playlist is null. Return error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a load or expand already running on the worker thread, which a queued intent
        // could not do.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // These fields are volatile so the worker thread sees the cancel without extra
                // locking.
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
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file. Returns null if the playlist
     * is older than the given maximum age, could not be loaded or loading
     * was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxPlaylistAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than after a slow read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Stop if loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long ageInMillis = now - loader.timestamp;
                // A max age of 0 or less disables the check. A timestamp in the future, which
                // gives a negative age, also counts as stale. Example: max 86400000 with a file
                // written 25 hours ago gives 90000000, so the playlist is STALE.
                if ((maxPlaylistAgeInMillis > 0) && ((ageInMillis < 0) || (ageInMillis > maxPlaylistAgeInMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // If the playlist is not stale, return it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only for a fresh playlist, never for stale, missing or
                // failed ones.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException fnf) {
                // Playlist was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // Something else went wrong.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}

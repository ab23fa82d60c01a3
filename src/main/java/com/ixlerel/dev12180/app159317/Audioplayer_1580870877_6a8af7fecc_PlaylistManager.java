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

/** Handles asynchronous loading, saving and expanding of playlists */
@SuppressWarnings("WeakerAccess")
public class Audioplayer_1580870877_6a8af7fecc_PlaylistManager extends IntentService {
    /** Action prefix for all intents */
    private static final String ACTION_PREFIX = getActionPrefix();

    /** Action to asynchronously load a playlist from file */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Action to cancel the action in progress (load or expand) */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Action to expand tags of a playlist */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Action to save the currently loaded playlist */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Broadcast prefix for all intents */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Broadcast action when playlist is saved */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Broadcast action when a playlist could not be loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Broadcast action when tags of a playlist are expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Broadcast action when a playlist is loaded from file */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcast general error */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Intent extra key that holds the path of a playlist that is being loaded or saved */
    public static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";

    /** Intent extra key that holds a boolean if the playlist should be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra key that holds an ID of a playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra key that holds the maximum age of a loaded playlist in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra key that holds the current status */
    public static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";

    /** SharedPreferences name where this class store it's data */
    private static final String SAVE_STATE_PREFS = "com.ixlerel.dev12180.app159317.Audioplayer_1580870877_6a8af7fecc.PlaylistManager";

    /** SharedPreferences key that holds {@link PlaylistStatus} */
    private static final String SAVE_STATE_STATUS_KEY = "STATUS";

    /** Extra key that holds the resource id of an array of file paths */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";

    /** Extra key that holds the resource id of an array of titles */
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra key that holds the resource id of an array of descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra key that holds the resource id of an array of track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The current playlist loading, saving or expanding status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Set when a cancel request was received */
    private volatile boolean cancelled;

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** The LocalBroadcastManager used for playlist loading and saving messages */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new playlist manager with a name for the worker thread
     */
    public Audioplayer_1580870877_6a8af7fecc_PlaylistManager() {
        // The simple class name names the worker thread. IntentService hands intents to
        // onHandleIntent one at a time on that thread, so a load, an expand and a save never run
        // at the same moment.
        super(Audioplayer_1580870877_6a8af7fecc_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the action prefix for all intents
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast string is built from this prefix. Changing it renames all of
        // them, and senders and receivers must change with it.
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580870877_6a8af7fecc.PlaylistManager.";
    }

    /**
     * Creates an intent to start asynchronous loading of a playlist
     *
     * @param context  the context
     * @param filename the absolute file path
     * @return the new intent
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1580870877_6a8af7fecc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file loads whatever its
        // modification time. Without this extra, onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore all, load always
        return intent;
    }

    /**
     * Load a {@link com.ixlerel.dev12180.app159317.Playlist} from the given file path
     *
     * @param filename          the path of the file to load
     * @param maxAgeMiliseconds the maximum age of file in milliseconds or 0 to not check
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMiliseconds) {
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy, on the main thread, can
        // mark it cancelled while read runs here.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // The time is taken before reading, so the duration of the read is not added to the
            // file's age.
            long curTime = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            // On cancel, status is left as the caller set it (LOADING when coming from
            // onHandleIntent). On failure, status becomes ERROR_LOADING.
            if (playlistLoader.isCancelled()) return null;
            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: curTime 1,000,000 and lastModified 900,000 give an age of 100,000 ms, well
            // inside the one-day limit of 86,400,000 ms.
            long age = curTime - playlistLoader.lastModified;
            if (maxAgeMiliseconds > 0) {
                // A negative age means the file's timestamp lies after the current time. Such a
                // file is treated as stale, just like one older than the limit.
                if (age < 0 || age > maxAgeMiliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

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
     * Register a playlist to be the current
     *
     * @param currentPlaylist the playlist to make current
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // The playlist is held in a static field so it outlives the service instance, which
        // IntentService stops once its queue is empty.
        Audioplayer_1580870877_6a8af7fecc_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** The currently used {@link Playlist.PlaylistLoader} */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Save the given playlist to file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename fails at once. The error broadcast then
        // carries the filename as given, possibly null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.write(this, filename);
            // SAVED is set only when write returns normally. Any IOException falls through to
            // ERROR_SAVING below.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set current loading and saving status
     *
     * @param status - the new status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The persisted copy is what the static isLoading, isSaving and isExpanding read, so other
        // components can query state without a service reference.
        persistStatus(SAVE_STATE_STATUS_KEY, status);
    }

    /**
     * Broadcast that a playlist was saved, the given file name is the saved playlist
     *
     * @param filename the name of the file that was saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given status in the {@link SharedPreferences}
     *
     * @param key    the preferences key
     * @param status the status to store
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SAVE_STATE_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. This runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     *
     * @param filename         the filename of the playlist that caused the error or null, if the error wasn't caused by a file
     * @param currPlaylistName the id of the current playlist or null, if there is no playlist
     */
    private void broadcastError(final String filename, final String currPlaylistName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status is current, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currPlaylistName != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currPlaylistName);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks if currently expanding the playlist
     *
     * @param caller the context to read the stored status from
     * @return true, if expanding the playlist
     */
    static boolean isExpanding(final ContextWrapper caller) {
        // Reads the stored value, which may remain from an earlier run that ended without reaching
        // a final status.
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Makes the current playlist available for all
     *
     * @return the current playlist or null, when there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if either currently loading or currently expanding the playlist
     *
     * @param caller the context to read the stored status from
     * @return true, if loading or expanding the playlist
     */
    static boolean isLoading(final ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if either currently saving or currently expanding the playlist
     *
     * @param caller the context to read the stored status from
     * @return true, if saving or expanding the playlist
     */
    static boolean isSaving(final ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the stored loading, saving or expanding status
     *
     * @param caller the context to read the stored status from
     * @return the stored {@link PlaylistStatus PlaylistStatus} or {@link PlaylistStatus#UNKNOWN}, when none is stored
     */
    private static PlaylistStatus getStatus(final ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = caller.getSharedPreferences(SAVE_STATE_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SAVE_STATE_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus
                    .valueOf(sharedPrefs.getString(SAVE_STATE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this process-local manager, so receivers must register with
        // LocalBroadcastManager rather than Context.registerReceiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is not cancelled here, so a save in progress can finish. Loads
        // and expands are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The currently used {@link Playlist.PlaylistExpander}
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is absent is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // buildLoadIntent always sends 0 instead.
                final long maxAgeMiliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMiliseconds);
                // cancelled is set on the main thread by onStartCommand, and nothing in this class
                // clears it. Once set, every later load in this instance ends as
                // CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the rest of the expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the error broadcasts below name the playlist that was being
                // expanded.
                String currPlaylistName = oldPlaylist.id;

                Playlist newPlaylist = null;

                // 0 is never a valid resource id, and getStringArray throws
                // Resources.NotFoundException for it. Callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Assigned to the field before expand runs, so onStartCommand and
                        // onDestroy can cancel it mid-expand.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // id and title go through the constructor; the remaining metadata is
                            // copied from the old playlist.
                            playlistExpander.creator = oldPlaylist.creator;
                            playlistExpander.location = oldPlaylist.location;
                            playlistExpander.annotation = oldPlaylist.annotation;
                            playlistExpander.image = oldPlaylist.image;

                            newPlaylist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand, so a cancel arriving during expansion discards the result
                // and currentPlaylist keeps the old playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistName);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, while currentPlaylist still holds the old
                    // one.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpand) {
                        // Runs on this same thread before the next queued intent. The save's
                        // status replaces EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currPlaylistName);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist is read when this intent is handled, after any earlier queued
                // load or expand has replaced it.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel acts
            // at once instead of waiting behind running work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued.
                // onDestroy then cancels the running loader or expander.
                stopSelf();
            }
        }
        // super queues every intent, including CANCEL, for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, started by
 * action intents, and reports each outcome as a local broadcast. A load reads a saved playlist
 * file into the static current playlist. An expand rebuilds that playlist from four string-array
 * resources, and can then save it. A save writes the current playlist to a file. Every step
 * records a status in shared preferences, so the static query methods can read progress from any
 * context without a service instance, while a cancel intent flags the running instance and stops
 * its loader or expander.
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

public class Audioplayer_1580887702_87c13e6beb_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager";
    /**
     * Shared by every instance and by the static accessors, so a playlist loaded by one job is the
     * input of a later expand or save job.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrored to preferences by setStatus, which the static readers rely on.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1580887702_87c13e6beb_PlaylistManager() {
        super("Audioplayer_1580887702_87c13e6beb_PlaylistManager");
    }

    /**
     * The max age is set to 0, which makes loadPlaylist skip its staleness check, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580887702_87c13e6beb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure, after recording why in the status field, except on
     * cancellation, where the status is left as LOADING for the caller's cancellation check to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        try {
            this.playlistLoader = new Playlist.PlaylistLoader();
            if (this.playlistLoader == null) {
                return null;
            }
            // The time is taken before opening, so time spent opening does not count toward the
            // playlist's age.
            long currentTime = System.currentTimeMillis();
            this.playlistLoader.open(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long playlistAge = currentTime - this.playlistLoader.savedTimeMillis;
            // The age test runs only when a positive limit was given. For example, at time 10000
            // with a saved time of 4000, the age is 6000, and a limit of 5000 marks the playlist
            // STALE. A negative age, meaning a saved time later than now, is treated as stale as
            // well.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch(IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The ACTION_ and broadcast names all begin with this prefix. The EXTRA_ keys use a shorter
     * prefix without the class segment.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to the same
     * ERROR_SAVING status and error broadcast as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                this.playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (this.playlistLoader == null) {
                    return;
                }
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED is sent only after save returns without throwing.
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Every status change is written through to preferences at once, so a status read from another
     * thread or component follows the worker's progress step by step.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on. The stored value is the enum constant name, which readStatus turns back into
                // a constant.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name, and carries the filename and playlist
     * id only when they are non-null, so receivers must treat those extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1580887702_87c13e6beb_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = Audioplayer_1580887702_87c13e6beb_PlaylistManager.readStatus(context);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = Audioplayer_1580887702_87c13e6beb_PlaylistManager.readStatus(context);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet. valueOf requires the stored string
     * to be a PlaylistStatus constant name, which saveStatus guarantees for values it wrote.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return (settings == null || !settings.contains("STATUS")) ? status2 : PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can rely on this
        // field being set.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // When the service is destroyed while no save is in progress, a loader that is still
        // opening or reading has its state reset, and an expander that is still reading or
        // building is cancelled. A save in progress keeps its loader state.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isOpening() || this.playlistLoader.isReading())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.LOADER_FREE;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isReading() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default is used only when the extra is absent. Intents from
                // createLoadIntent always carry 0, which turns the age limit off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // An empty or missing filename fails before any file access and is reported as
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                Playlist playlist3 = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over the load result. A cancel flag, a cancelled
                // loader or a cancelled expander turns even a successful load into
                // CANCELLED_LOADING, and the playlist is dropped without becoming current.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                // A null result is broadcast as PLAYLIST_NOT_LOADED with the status set by
                // loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                // tell the reasons apart.
                if (playlist3 == null) {
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent2.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent2);
                }
                if (playlist3 != null) {
                    Intent broadcastIntent3 = new Intent();
                    broadcastIntent3.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist becomes the shared current playlist before
                    // PLAYLIST_LOADED goes out, so a receiver that calls getCurrentPlaylist sees
                    // it.
                    Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist = playlist3;
                    broadcastIntent3.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, playlist3.id);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier load or setCurrentPlaylist call. Without a current
                // playlist, the job fails with ERROR_EXPANDING and no ids in the broadcast.
                Playlist playlistToExpand = Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Each of the four resource ids defaults to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so a requested save then reaches savePlaylist
                // and ends as ERROR_SAVING. An empty filename disables saving entirely.
                if (!"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand == null) {
                    playlist = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.playlistExpander == null) {
                            playlist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                            // The expander keeps the id, title, description, author, image and
                            // category of the current playlist, while its track list comes from
                            // the resource arrays.
                            this.playlistExpander.description = playlistToExpand.description;
                            this.playlistExpander.author = playlistToExpand.author;
                            this.playlistExpander.image = playlistToExpand.image;
                            this.playlistExpander.category = playlistToExpand.category;
                            playlist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // A cancelled expander discards the result and is reported as CANCELLED_EXPANDING.
                // Otherwise a null result counts as ERROR_EXPANDING.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent4 = new Intent();
                        broadcastIntent4.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared current playlist, so a later
                        // save job writes the expanded version.
                        Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent4.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent4);
                    }
                    // The save runs in the same job after the PLAYLIST_EXPANDED broadcast, so
                    // receivers see both that broadcast and a later saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameToSaveTo);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. This line records the status even for the
                // null-playlist or bad-filename cases, which go straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1580887702_87c13e6beb_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent is handled here on the main thread, because the worker thread may be
        // busy with the job being cancelled. The flag is checked by the load and expand branches,
        // while the loader and expander are stopped directly.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.LOADER_FREE;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, a cancel intent included, is still passed to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

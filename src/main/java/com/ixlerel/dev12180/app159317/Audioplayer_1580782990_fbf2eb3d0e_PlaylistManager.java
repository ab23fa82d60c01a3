/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step records its progress in a status field that is also written to SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from other components. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. The static
 * currentPlaylist links the steps: a successful load or expand sets it, and later EXPAND and SAVE
 * intents read it. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * stop work that is already running.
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
 * onStartCommand and onDestroy run on the main thread, while onHandleIntent runs on one worker
 * thread and takes queued intents one at a time; the volatile fields below are read and written
 * from both.
 */
public class Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager extends IntentService {
    /**
     * Holds the loader for the current load or save, so a cancel can mark it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private LocalBroadcastManager broadcastManager;
    /**
     * Expander for the current EXPAND request, kept so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared on this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Not volatile; written on the worker thread by load and expand, and read by
     * getCurrentPlaylist and EXPAND or SAVE handling.
     */
    private static Playlist currentPlaylist;

    /**
     * Max age is set to 0, which turns off the staleness check in loadPlaylist for loads started
     * through this helper.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.LOAD", null, context, Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the load succeeds and the data is fresh enough. In
     * every other case it returns null, and the status says why: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load is the exception and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String str, long j) {
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.storage.load(this, str);
                // A cancelled load returns null without an error status, so onHandleIntent can
                // report CANCELLED_LOADING instead.
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    if (!this.storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge 3600000, now 10000000, saved timestamp 5000000 gives an age of
                // 5000000, which is over the limit, so the result is STALE and null.
                long j2 = currentTimeMillis - this.storage.timestamp;
                // A positive max age rejects playlists saved too long ago or with a future timestamp.
                if (j > 0 && (j2 < 0 || j2 > j)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The status is FRESH before AudioService is told, so status reads made during
                    // that callback already see FRESH.
                    Playlist playlist = this.storage.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException unused) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager() {
        super("Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // The cancel is handled here because onHandleIntent would only see it after the running
        // intent finishes.
        if (intent != null && "com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String stringExtra;
            Intent intent2;
            Resources resources;
            Playlist playlist2;
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                stringExtra = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME");
                // A missing extra means 86400000 ms (24 hours); 0 or a negative value accepts any
                // timestamp.
                long longExtra = intent.getLongExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty file name fails at once with an error broadcast that has no file
                // name.
                if (stringExtra != null && !"".equals(stringExtra)) {
                    playlist = loadPlaylist(stringExtra, longExtra);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                // A cancel takes priority over the load result, even when a playlist was built.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (playlist == null) {
                    intent2 = new Intent();
                    intent2.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent2);
                } else if (playlist != null) {
                    intent2 = new Intent();
                    intent2.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist a previous load, expand or setCurrentPlaylist
                // left here.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String str = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, which is not a
                    // valid resource id, so callers must supply all four.
                    int intExtra = intent.getIntExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    stringExtra = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME");
                    // A null file name still lets this flag be true; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean z2 = !"".equals(stringExtra) && intent.getBooleanExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist2 = null;
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander is created from the id and title, then given the rest
                            // of the source playlist's metadata, so the expanded playlist keeps
                            // it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] stringArray;
                            String[] stringArray2;
                            String[] stringArray3;
                            String[] stringArray4;
                            if (this.expander != null) {
                                stringArray = resources.getStringArray(intExtra);
                                stringArray2 = resources.getStringArray(intExtra2);
                                stringArray3 = resources.getStringArray(intExtra3);
                                stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.category = playlist.category;
                                playlist2 = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).getPlaylist();
                            } else {
                                playlist2 = null;
                            }
                        } else {
                            playlist2 = null;
                        }
                    } else {
                        playlist2 = null;
                    }
                    // A cancel during expansion wins over any result, so no EXPANDED broadcast
                    // follows.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            this.broadcastManager.sendBroadcast(intent3);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers hear about the
                        // expansion first and the save result later.
                        if (z2) {
                            savePlaylist(playlist2, stringExtra);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                    }
                } else {
                    // With no current playlist, the error broadcast has neither a file name nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes currentPlaylist as it is now; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all lead to ERROR_SAVING and
     * an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in storage makes it visible to onDestroy, which leaves it
            // alone because the status is SAVING.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both by bad arguments and by an IOException caught above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * The field and the stored preference are updated together; commit writes at once, so static
     * status reads in other components see the change when this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatusPref("STATUS", playlistStatus);
    }

    private void saveStatusPref(String str, PlaylistStatus playlistStatus) {
        // Mode 0 is MODE_PRIVATE; readStatus opens the same file name.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Shared by the action and broadcast strings, but not by the extra keys, which use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.";
    }

    /**
     * Always sends the status name; the file name and playlist id extras are added only when they
     * are non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING also counts as loading, so callers waiting on a load also wait out an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        if (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        if (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * UNKNOWN is returned when the key is absent. Only setStatus writes the key, always with a
     * constant's name(), so valueOf gets a valid name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * May return null before any load or expand succeeds, or before setCurrentPlaylist has been
     * called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}

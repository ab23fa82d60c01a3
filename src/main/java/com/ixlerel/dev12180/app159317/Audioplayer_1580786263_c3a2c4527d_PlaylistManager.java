/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. LOAD goes through loadPlaylist and a PlaylistLoader. EXPAND builds a new playlist from
 * four string-array resources with a PlaylistExpander and can chain into savePlaylist. SAVE writes
 * the static currentPlaylist. Cancellation is handled in onStartCommand, which sets flags and
 * cancels the live loader or expander so that the worker's checks see it. Every status change goes
 * through updateStatus into shared preferences, which lets the static isLoading, isExpanding and
 * isSaving helpers query progress from any context.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580786263_c3a2c4527d_PlaylistManager extends IntentService {
	/**
	 * Exposed through getActionPrefix so receivers can build the broadcast action names below.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580786263_c3a2c4527d.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
	/**
	 * Preferences file holding the last status under KEY_STATUS. writeStatus is its only writer,
	 * and the static readStatus reads it.
	 */
	private static final String SHARED_PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580786263_c3a2c4527d.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives service instances. Only a successful load or expand replaces it, and
	 * EXPAND and SAVE both read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcast;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so any LOAD or EXPAND still queued in this instance also ends up
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1580786263_c3a2c4527d_PlaylistManager() {
		super("Audioplayer_1580786263_c3a2c4527d_PlaylistManager"); 
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING because savePlaylist reuses playlistLoader for writing, so
		// destruction does not cancel a save in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, but getLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty name fails before any loader is created, and the error
				// broadcast then carries the ERROR_LOADING status.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Checked after loading returns, so a playlist that loaded fully is still
				// discarded if a cancel arrived meanwhile.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// travels with the NOT_LOADED broadcast.
				if (result == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					
					localBroadcast.sendBroadcast(localIntent);
				}
				else {
					if (result != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = result;
						
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						
						localBroadcast.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot, so the whole expansion works on one playlist even if the static
				// field changes.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				
				if (playlist != null) {
					playlistId = playlist.id;

					// Each of the four array ids defaults to 0 when absent, so callers must supply
					// all of them.
					final int songsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test when the flag is true, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] songs = res.getStringArray(songsResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);

								// Playlist-level defaults are copied onto the expander before
								// expand runs.
								playlistExpander.defaultArtist = playlist.defaultArtist;
								playlistExpander.defaultArtwork = playlist.defaultArtwork;
								playlistExpander.defaultAlbum = playlist.defaultAlbum;

								playlistExpander.defaultTrackType = playlist.defaultTrackType;

								result = playlistExpander.expand(songs, titles, descriptions, types).build();
							}
						}
					}
					
					// The expander may have been cancelled from the main thread during expand, in
					// which case the result is dropped.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// The order is: status EXPANDED, then AudioService notified, then the
					// broadcast, then the optional save, which moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = result;
							
							localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							localBroadcast.sendBroadcast(localIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or expanded yet, so the error carries neither a
					// file name nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. The intent must be started by the caller.
	 */
	static Intent getLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580786263_c3a2c4527d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns a playlist only for a fresh load, and sets a status for every outcome except
	 * cancellation, which the caller detects itself.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is captured before loading, so slow file reads don't add to the
				// measured age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);
				// A cancelled loader leaves the status at LOADING here, and onHandleIntent then
				// sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.isFailed()) {
						final long age = now - playlistLoader.timestamp;
						// With a limit of 86400000 and a timestamp two days old, age is 172800000,
						// which is over the limit, so the result is STALE and null. A timestamp in
						// the future gives a negative age and is also STALE.
						if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
							updateStatus(PlaylistStatus.STALE);
						}
						else {
							result = playlistLoader.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Wraps the playlist in a new loader assigned to playlistLoader, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Covers a null playlist, a null or empty name and an IOException alike, each ending in
		// ERROR_SAVING plus an error broadcast.
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		
		localBroadcast.sendBroadcast(localIntent);
	}
	
	/**
	 * The current status name identifies which failure occurred, and null arguments are simply
	 * left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) localIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcast.sendBroadcast(localIntent);
	}
	
	/**
	 * Keeps the in-memory and persisted status in step. commit writes synchronously, which is
	 * acceptable because this runs on the worker thread.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		writeStatus(KEY_STATUS, newStatus);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1580786263_c3a2c4527d_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here, because an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String value = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		
		return result;
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
}

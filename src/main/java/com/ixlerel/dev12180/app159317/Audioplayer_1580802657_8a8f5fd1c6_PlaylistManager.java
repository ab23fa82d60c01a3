/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every status change is written both to
 * a volatile field and to shared preferences, so the static isLoading/isSaving/isExpanding helpers
 * can answer from any context without a service instance. The loaded or expanded playlist is kept
 * in a static field shared with callers through getCurrentPlaylist/setCurrentPlaylist; expansion
 * and saving both work from that field. Cancel intents are caught in onStartCommand before
 * queuing: they set a flag and cancel the active loader or expander, which the worker checks after
 * its step ends.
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

public class Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager extends IntentService {

	// Constants:
	private static final int MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;

	/**
	 * Returns a literal, so the static constants below that call it get the same value whatever
	 * their declaration order.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.";
	}

	// Private constants:
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID_READONLY = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The action prefix with its trailing dot cut off, used as the preferences file name.
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR_SUFFIX = "ERROR";

	// Private fields:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so onDestroy and onStartCommand on the main thread
	 * reach whichever read or write is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private static Playlist currentPlaylist;

	public Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager() {
		super(Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Expansion counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any file age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when the key is absent; stored values come from saveStatus using name(), so
	 * valueOf maps them back to the same constant.
	 */
	private static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			String name = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(name);
		}
		return retVal;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so a half-written playlist file is not cut off
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; intents that match no branch, including a queued cancel, do
	 * nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename skips reading and reports ERROR_LOADING through the
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist decoded just before
					// a cancel is still reported as CANCELLED_LOADING, not as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Also makes this playlist the static current playlist.
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// There was a problem loading the playlist
						// Notify the UI so it can deal with the problem
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the static field swapping mid-expand does not change which
				// playlist is expanded.
				final Playlist currentPlaylist = Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// Get the playlist ID
					final String currentPlaylistId = currentPlaylist.id;
					// Extract arrays of track listing resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Missing extras become 0, which names no resource, so each of the four ids
					// must be supplied for getStringArray to succeed.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Should the playlist be saved?
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; with the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// An early return skips the result handling below, so exactly one error
					// broadcast is sent.
					if (cancelled) {
						// Cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (currentPlaylist != null) {
						// Get the current playlist's resources
						Resources resources = getResources();
						if (resources != null) {
							// Create the expander for the current playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								// Retrieve array of file listing strings
								String[] filenames = resources.getStringArray(filesResId);
								// Retrieve array of title listing strings
								String[] titles = resources.getStringArray(titlesResId);
								// Retrieve array of description listing strings
								String[] descriptions = resources.getStringArray(descriptionsResId);
								// Retrieve array of track type listing strings
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Clone local field values required for expanding a playlist:
								expander.title = currentPlaylist.title;
								// These fields must be set before expand() so the expanded
								// playlist keeps the source playlist's metadata.
								expander.artwork = currentPlaylist.artwork;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;

								// Expand playlist
								Playlist expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
										.getPlaylist();
								playlist = expandedPlaylist;
							}
						}
					}
					// Cancellation takes priority over a produced playlist, as on the load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// Order matters: the audio service hears of the playlist before listeners,
						// the broadcast stores it as current, and a save afterwards moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveExpandedPlaylist) {
							// Save the expanded playlist
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No current playlist, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread at once, while a queued cancel would wait behind the running work;
	 * super still queues the intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is handled here at once rather than queued for onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// When cancelling, just tell the currently running worker to stop.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Read the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from the moment reading began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// Only use the data if the loader wasn't cancelled and didn't fail
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check how old the file is
					final long deltaMillisecs = currentTimeMillis - loader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less accepts any file;
					// otherwise the age must lie in [0, max]. With the one-day default, a file
					// 90,000,000 ms old gives delta 90,000,000 > 86,400,000 and becomes STALE,
					// returning null, as does a timestamp in the future, since its delta is
					// negative.
					if (maxAgeMillisecs <= 0 || deltaMillisecs >= 0 && deltaMillisecs <= maxAgeMillisecs) {
						// Now decode the object
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell the audio service about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, an empty filename or a write IOException all end at ERROR_SAVING with an
	 * error broadcast; SAVED is set only after write returns.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Create a temporary playlist loader out of the playlist to save
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.write(this, filename);
						success = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves checks inside this process, and the preferences serve the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so it can be read through readStatus()
		saveStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so a readStatus call made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Besides notifying listeners, this replaces the static current playlist that later expand and
	 * save intents use.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED_SUFFIX);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID_READONLY, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED_SUFFIX);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID_READONLY, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra holds the reason (for example CANCELLED_EXPANDING or ERROR_SAVING);
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID_READONLY, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

}

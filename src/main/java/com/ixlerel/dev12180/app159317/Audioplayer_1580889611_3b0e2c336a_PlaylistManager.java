/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. Each step records its
 * progress through setStatus, which updates the volatile field and a private SharedPreferences
 * entry, so the static isLoading, isSaving and isExpanding checks can read it without a service
 * instance. A loaded or expanded playlist goes into the static currentPlaylist, and AudioService
 * is told about it before the broadcast is sent. CANCEL is handled in onStartCommand on the main
 * thread: it sets a flag and cancels the active loader or expander, because a queued intent would
 * only run after the current job ends.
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

@SuppressWarnings("unused")
public class Audioplayer_1580889611_3b0e2c336a_PlaylistManager extends
		IntentService {
	private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a shorter prefix than the action names, so senders must use these constants
	 * rather than build the strings themselves.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Private, so only this class can put these extras; the expand branch reads each resource id
	 * with a default of 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Status lives in a private preferences file so the static readers, which have only a
	 * ContextWrapper, see the last value written by the worker thread.
	 */
	private static final String STATUS_PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance between intents and is shared with
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1580889611_3b0e2c336a_PlaylistManager() {
		super("Audioplayer_1580889611_3b0e2c336a_PlaylistManager");
	}

	/**
	 * A max age of 0L turns off the staleness test in loadPlaylist, which requires maxAgeMillisecs
	 * > 0, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audioplayer_1580889611_3b0e2c336a_PlaylistManager.ACTION_LOAD,
				null, context,
				Audioplayer_1580889611_3b0e2c336a_PlaylistManager.class);
		intent.putExtra(
				Audioplayer_1580889611_3b0e2c336a_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				Audioplayer_1580889611_3b0e2c336a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * EXPANDING counts here and in isSaving, because an expand may finish with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(STATUS_PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// CANCELLED; an expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// If the filename is null, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. If the flag was set after a load
					// had already finished, FRESH is overwritten by CANCELLED_LOADING and
					// currentPlaylist keeps its old value, even though AudioService was already
					// given the playlist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(loadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				// An expand needs a playlist from an earlier load.
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				// getStringArray throws Resources.NotFoundException for an id it cannot find, so
				// every array id must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename blocks the save here; with a null filename and the flag
				// set, savePlaylist runs and broadcasts ERROR_SAVING after EXPANDED.
				boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				Playlist expandedPlaylist = null;
				// This catches a cancel that arrived before expansion began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The field holds the expander so a CANCEL or onDestroy on the main
							// thread can stop it during expand.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id,
									originalPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expander.description = originalPlaylist.description;
								expander.website = originalPlaylist.website;
								expandedPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).toPlaylist();
							}
						}
					}
				}
				// Cancel is checked first, so a cancelled expand reports CANCELLED_EXPANDING even
				// when a playlist was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before currentPlaylist is switched
					// to it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so a later SAVE writes the expanded one.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist broadcasts ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOOP
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// takes effect during a running job. The CANCEL intent is still passed to super, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load. With a max age of 86400000 and a file saved
				// 90000000 ms before that time, the age exceeds the limit, so the result is STALE
				// and null. A saved time later than now gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load without an exception sets ERROR_LOADING; a cancel does not.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					long playlistAge = now - loader.savedTimeMillis;
					if (maxAgeMillisecs > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// FRESH is set and AudioService is notified here, before onHandleIntent
						// checks for cancellation.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not reach the return after a successful save falls through to
		// ERROR_SAVING: a null playlist, a null or empty filename, or an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy's SAVING check applies to this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends the current status field, so setStatus must be called before each call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		android.content.SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				prefsEd.commit();
			}
		}
	}

	/**
	 * The field is used by the broadcasts; the preference is used by the static checks; both are
	 * kept in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
}

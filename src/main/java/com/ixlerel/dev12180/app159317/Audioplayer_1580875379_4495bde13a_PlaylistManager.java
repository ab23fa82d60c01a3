/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. The playlist that LOAD or EXPAND produces goes
 * into the static currentPlaylist, and EXPAND and SAVE read it from there, so a load (or
 * setCurrentPlaylist) has to come first. CANCEL is handled on the main thread in onStartCommand:
 * it flags and cancels the active loader or expander while the worker is still running. Each
 * status change is written to shared preferences so that the static isXxx queries can read it from
 * any ContextWrapper.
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

public class Audioplayer_1580875379_4495bde13a_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action strings and also for the broadcast actions; getActionPrefix exposes it
	 * so receivers can match on it.
	 */
	private static final String ACTION_PATH = "com.ixlerel.dev12180.app159317.Audioplayer_1580875379_4495bde13a.PlaylistManager.";
	private static final String SHARED_PREFS_FILENAME_PATH = "com.ixlerel.dev12180.app159317.Audioplayer_1580875379_4495bde13a.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PATH + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PATH + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PATH + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PATH + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms. This default applies only when a LOAD intent has no
	 * max-age extra at all.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000L;
	
	private static final String BROADCAST_PATH = ACTION_PATH + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PATH + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PATH + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PATH + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PATH + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PATH + "PLAYLIST_SAVED";

	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Shared across instances and threads; EXPAND and SAVE read whatever was stored here last, so
	 * a new instance of the service still sees it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by CANCEL. Nothing in this class clears it, so later LOAD and EXPAND requests handled by
	 * the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
    public Audioplayer_1580875379_4495bde13a_PlaylistManager() {
        super("Audioplayer_1580875379_4495bde13a_PlaylistManager");
    }

	/**
	 * Creates an intent for {@link #ACTION_LOAD}.
	 * @param context Context
	 * @param playlistFilename playlist filename. Can be null.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580875379_4495bde13a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist made by this
		// intent loads whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PATH;
	}

	/**
	 * Lets other code seed the playlist that a later EXPAND or SAVE will use without going through
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is left alone; in any other
		// state a running or pending loader is marked cancelled.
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
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
    			// An empty or missing filename fails at once with ERROR_LOADING, and the broadcast
    			// carries no playlist id.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

    			// Cancellation can arrive from onStartCommand while loadPlaylist runs, so all
    			// three signals are checked after it returns; any one of them turns the result
    			// into CANCELLED_LOADING, even if a playlist was read.
    			boolean success = !cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
    					&& (playlistExpander == null || !playlistExpander.isCancelled());
    			if (!success) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a loader cancelled
    			// during open; the status extra tells receivers which one. For example, a file
    			// 90,000,000 ms old with max age 86,400,000 arrives here with "STALE".
    			if (loadedPlaylist == null) {
    				Intent broadcastIntent = new Intent();
    		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		        broadcaster.sendBroadcast(broadcastIntent);
    				return;
    			}
    			
    	        if (loadedPlaylist != null) {
	    			Intent broadcastIntent = new Intent();
	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // The static field is set before the broadcast goes out, so a receiver that
	    	        // calls getCurrentPlaylist sees the new playlist.
	    	        Audioplayer_1580875379_4495bde13a_PlaylistManager.currentPlaylist = loadedPlaylist;
	    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    	        broadcaster.sendBroadcast(broadcastIntent);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// EXPAND works on the playlist left by an earlier LOAD or expand; if there is
    			// none, the request ends in ERROR_EXPANDING with no filename or id.
    			final Playlist originalPlaylist = Audioplayer_1580875379_4495bde13a_PlaylistManager.currentPlaylist;
    			if (originalPlaylist != null) {
    				Playlist expandedPlaylist = null;
    				final String originalPlaylistId = originalPlaylist.id;
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs a non-empty filename and the flag. A null filename with the
    				// flag set still passes this test, and savePlaylist then rejects it with
    				// ERROR_SAVING.
    				final boolean savePlaylistAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				if (cancelled) {
    					expandedPlaylist = null;
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, originalPlaylist.id);
    					return;
    				} else if (originalPlaylist != null) {
    					final Resources resources = getResources();
    					if (resources != null) {
    						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
        					if (playlistExpander != null) {
        						// Each resource id extra defaults to 0, and
        						// Resources.getStringArray throws Resources.NotFoundException for
        						// an id that does not exist, so callers must supply all four
        						// arrays.
        						final String[] files = resources.getStringArray(filesResId);
        						final String[] titles = resources.getStringArray(titlesResId);
        						final String[] descriptions = resources.getStringArray(descriptionsResId);
        						final String[] trackTypes = resources.getStringArray(trackTypesResId);
        						// Metadata is copied from the original playlist; only the track
        						// arrays come from resources.
        						playlistExpander.title = originalPlaylist.title;
        						playlistExpander.artist = originalPlaylist.artist;
        						playlistExpander.description = originalPlaylist.description;
        						playlistExpander.album = originalPlaylist.album;
        						expandedPlaylist = playlistExpander
        								.expand(files, titles, descriptions, trackTypes)
        								.build();
        					} else {
        						expandedPlaylist = null;
        					}
    					}
    				}

        			// The expander may be cancelled from the main thread during expand(), so it is
        			// checked after build() and before the result is published.
        			boolean success = playlistExpander == null || !playlistExpander.isCancelled();
        			if (!success) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        				return;
        			}

        			if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told before the broadcast and before currentPlaylist is
        				// replaced.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
        				if (expandedPlaylist != null) {
        	    			Intent broadcastIntent = new Intent();
        	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	        Audioplayer_1580875379_4495bde13a_PlaylistManager.currentPlaylist = expandedPlaylist;
        	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        	    	        broadcaster.sendBroadcast(broadcastIntent);
        				}
        				// The save runs only after EXPANDED is set and broadcast, so receivers get
        				// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
        				if (savePlaylistAfterExpanding) {
        					savePlaylist(expandedPlaylist, filenameAfterExpanding);
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever playlist is current; if it is null or the filename is empty,
    			// savePlaylist reports ERROR_SAVING.
    			savePlaylist(Audioplayer_1580875379_4495bde13a_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// This runs on the main thread before the intent is queued, so it takes effect
    			// while a long load or expand is still running on the worker thread.
    			cancelled = true;
    			
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			
    			// Stopping ends the service after the work in progress; the IntentService then
    			// calls onDestroy, which cancels any loader or expander still pending.
    			stopSelf();
    		}
    	}
    	// The base call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
	    setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that onDestroy and CANCEL can reach the loader while it writes.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
    }
    
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		// A new loader for each load replaces the old one, so cancellation only affects the
		// current request.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				// A cancelled loader returns null without a new status and stays at LOADING;
				// onHandleIntent then turns it into CANCELLED_LOADING through the isCancelled
				// check.
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					if (playlistLoader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// A negative age means the stored timestamp is in the future, which the check
				// below also treats as stale.
				long playlistAge = now - playlistLoader.timestamp;
				
				if (maxAgeMilliseconds > 0) {
					if (playlistAge < 0 || playlistAge > maxAgeMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// Playlist contents are read only after the header passes the error and age
				// checks, so a stale file is never fully parsed.
				result = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The in-memory status serves this instance's broadcasts; the persisted copy serves the
		// static queries run by other components.
		saveStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME_PATH, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is on disk before the next step
				// or broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String originalPlaylistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status just set by the caller, so receivers can tell an error from a
        // cancellation.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name, so renaming a constant
	 * breaks values saved earlier.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME_PATH, 
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}

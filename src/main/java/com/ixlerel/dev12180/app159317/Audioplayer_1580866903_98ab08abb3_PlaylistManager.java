/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every status change is also written by name to private SharedPreferences,
 * so static helpers such as isLoading can query it through any ContextWrapper without holding the
 * service. A load stores its result in the static currentPlaylist. Expand builds a new playlist
 * from currentPlaylist plus four string-array resources and can then save it. Save writes
 * currentPlaylist, so a load or setCurrentPlaylist must come first or both report an error. Cancel
 * intents are intercepted in onStartCommand on the main thread, which raises flags that the worker
 * thread checks.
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

public class Audioplayer_1580866903_98ab08abb3_PlaylistManager extends IntentService
{
	/**
	 * Shared by every action and broadcast name; getActionPrefix exposes it so receivers can build
	 * matching intent filters.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580866903_98ab08abb3.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only in the expand branch, together with EXTRA_FILENAME as the target file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so these broadcasts reach only receivers in this process
	 * that registered with it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";

	/**
	 * This preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name;
	 * writeStatus stores it and readStatus reads it.
	 */
	private static final String PREF_FILE = "com.ixlerel.dev12180.app159317.Audioplayer_1580866903_98ab08abb3.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance that IntentService stops once its queue
	 * empties; load and expand set it, expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent changes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save; onDestroy and the cancel path mark the latest one
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1580866903_98ab08abb3_PlaylistManager()
	{
		super("Audioplayer_1580866903_98ab08abb3_PlaylistManager");
	}
	
	/**
	 * Returns an Intent that loads the playlist with the given filename.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_LOAD, null, c, Audioplayer_1580866903_98ab08abb3_PlaylistManager.class);
		intent.putExtra(Audioplayer_1580866903_98ab08abb3_PlaylistManager.EXTRA_FILENAME, filename);		
		// A max age of 0 disables the staleness check:
		intent.putExtra(Audioplayer_1580866903_98ab08abb3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null if cancelled, failed, stale, missing or unreadable. Cancel returns early and
	 * leaves the status at LOADING; fail returns early with the status at ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if(loader != null)
		{
			try
			{
				// Captured before open, so the time spent opening the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long timestamp = loader.timestamp;
				long ageMillisecs = now - timestamp;
				// With maxAge 86400000 (24 h) and a timestamp 90000000 ms old, age exceeds max and
				// the result is STALE with p left null. A timestamp in the future gives a negative
				// age and is also STALE. A maxAge of 0 skips the check.
				if((maxAgeMillisecs > 0L) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
				{
					updateStatus(PlaylistStatus.STALE);
				}
				else
				{
					p = loader.load(this);
					updateStatus(PlaylistStatus.FRESH);
					
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch(FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to write it; onDestroy leaves it uncancelled while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{					
				loader.save(this, filename);					
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or a failed write; the error
		// broadcast carries ERROR_SAVING.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(i);
	}
	
	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(name, status.name());			
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell cancellation from failure.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}


	static boolean isExpanding(ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus playlistStatus = readStatus(c);
        // An expansion counts as loading here and as saving in isSaving.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if( prefs != null
            && prefs.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant; the default is never used because contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before any intent is handled; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only when no save is in progress, while a pending or
		// running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hrs default
				if(filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation wins over a result, so a playlist loaded just before cancel is
				// reported as CANCELLED_LOADING rather than loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null)
				{
					if(p != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before sending, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader stopped early.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;

				if(p != null)
				{
					// The playlist id serves as the identifier in this branch's error broadcasts.
					String filename = p.id;
					// A missing extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);

					Playlist expanded = null;

					if(cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if(p != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if(expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Metadata is carried over from the source playlist; only the
								// tracks come from the resource arrays.
								expander.description = p.description;
								expander.category = p.category;
								expander.author = p.author;
								expander.coverImage = p.coverImage;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build takes precedence even if build returned a
					// playlist.
					if(expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filename);
					}
					else if(expanded != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified before currentPlaylist is replaced with the
						// expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						
						if(p != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						if(saveAfterExpanding)
						{
							// The save's own status, SAVED or ERROR_SAVING, overwrites EXPANDED.
							savePlaylist(expanded, saveAfterExpandingFilename);
						}
					}
					else if(!cancelled)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, filename);
					}
				}
				else
				{
					// No playlist has been loaded or set, so the error carries neither a filename
					// nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid.
				updateStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can reach a loader or
			// expander that the worker is running. The cancel intent is still passed to super and
			// queued, where onHandleIntent ignores it.
			if(Audioplayer_1580866903_98ab08abb3_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}

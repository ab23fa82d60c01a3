/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and records a status in a private SharedPreferences file.
 * onHandleIntent dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader,
 * EXPAND builds a new playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE requests read, so one of them must succeed
 * first. CANCEL is handled in onStartCommand, which flags the running loader or expander and stops
 * the service.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580960814_1392795a21_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names use ACTIONS_PREFIX, while extra keys use the different
	 * EXTRAS_PREFIX, so senders and receivers must build keys from these exact constants.
	 */
	private static final String ACTIONS_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.";
	private static final String PREFERENCES_FILE = "com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager";
	private static final String EXTRAS_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.";
	
	private static final String LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTIONS_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	/**
	 * Holds a maximum file age in milliseconds, where 0 turns the age check off in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The single preferences key holding the latest status, so the static queries can read it from
	 * any context.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile	Playlist.PlaylistLoader loader;
	private volatile	Playlist.PlaylistExpander expander;
				private
					LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus, and its name is what the error and not-loaded
	 * broadcasts report.
	 */
	private volatile	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance; it is replaced on a successful, uncancelled
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
				/**
				 * Only ever set to true, by a CANCEL in onStartCommand, so any later LOAD or
				 * EXPAND handled by this same instance ends as cancelled.
				 */
				private volatile
					boolean cancelled;
	
	public Audioplayer_1580960814_1392795a21_PlaylistManager()
	{
		// The simple class name becomes the name of the IntentService worker thread.
		super(Audioplayer_1580960814_1392795a21_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent for this service that loads the playlist
	 * from the given file, regardless of its age.
	 * @param context the context the intent is created for
	 * @param filename the file to load the playlist from
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final String action = LOAD;
		
		Intent intent = new Intent(action, null, context, Audioplayer_1580960814_1392795a21_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 matters, because onHandleIntent falls back to one day when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader ends cancelled or
	 * failed. A cancel leaves the status unchanged, and a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// For example, with a one-day limit of 86,400,000 ms and a file timestamp
				// 90,000,000 ms before now, the age exceeds the limit and the status becomes
				// STALE.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if (maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The body is read only after the age check passes, and AudioService is
						// notified before the playlist is returned.
						Playlist playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				else if (!loader.isCancelled())
				{
					// The status is set to ERROR_LOADING only on failure, so a cancelled loader
					// keeps whatever status it already had.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	public static String getActionPrefix() 	{ return ACTIONS_PREFIX; }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The status is written to preferences as well as the field, so the static is-loading and
	 * is-saving queries can see it from other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set just before the call, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Both this query and isSaving count EXPANDING as busy.
		return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String key = STATUS_KEY;
			if (prefs.contains(key))
			{
				String value = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		
		return result;
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left running while the status is SAVING, so destroying the service does not
		// abort a save; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPreparing() || expander.isExpanding()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				Playlist result = null;
				
				if (filename != null && !"".equals(filename))
				{
					result = loadPlaylist(filename, maxAgeInMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				// Cancellation is checked after loading, from the flag, the loader and the
				// expander; if any of them is set, CANCELLED_LOADING overwrites any FRESH status
				// that loadPlaylist set.
				boolean isCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
				if (!isCancelled)
				{
					if (result != null)
					{
						if (result != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on an uncancelled success, so a
							// later EXPAND or SAVE sees this result.
							currentPlaylist = result;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
						Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier load or from setCurrentPlaylist; without
				// one it fails at once.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist != null ? playlist.id : null;
				
				// The four array ids default to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id with no array resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a requested save still runs and
				// then fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the id and title from the source playlist; the other
						// metadata is copied before the tracks are added and the playlist is
						// built.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] filePaths = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expanded = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
						}
					}
				}
								
				// Only the expander is checked here, because the cancelled flag was already
				// checked before expansion began.
				boolean isCancelled = (expander != null && expander.isCancelled());
				if (!isCancelled)
				{
					if (expanded != null)
					{
						// The order here is: set the status, notify AudioService, replace the
						// shared playlist, broadcast, then save if asked. That last step moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE.equals(action))
			{
				// savePlaylist uses the shared playlist as it stands, and a null one ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(playlist, filename);
				
			}
			else if (CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once rather than waiting behind the intent now being handled.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf asks the framework to stop the service, whose onDestroy then cancels
				// any loader or expander that is still active.
				stopSelf();
			}
		}
		
		// super still queues this intent, so onHandleIntent later receives CANCEL as well and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts and a status stored in shared preferences. The intent's action
 * picks the branch in onHandleIntent. A load reads a file through a Playlist.PlaylistLoader and
 * checks its age. An expand builds a new playlist from currentPlaylist plus string-array resources
 * through a Playlist.PlaylistExpander and may then save it. A save writes currentPlaylist. The
 * static currentPlaylist carries the result from one request to the next, cancel intents are acted
 * on in onStartCommand while work is still running, and the static is-helpers let other components
 * poll the stored status.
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

public class Audioplayer_1580798188_3c25a9d25c_PlaylistManager			extends IntentService
{
	/**
	 * Prefixes the action names and the preferences file name; EXTRA_PREFIX is written out
	 * separately and lacks the class-name segment that ACTION_PREFIX carries.
	 */
	private static final String	PACKAGE_NAME					= "com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c";

	private static final String	ACTION_PREFIX					= PACKAGE_NAME + ".PlaylistManager.";

	private static final String	EXTRA_PREFIX					= "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";

	static final String			ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	static final String			ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	static final String			ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	static final String			ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
	private static final String	BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The preferences file holds only STATUS_KEY; the static helpers read it through any
	 * ContextWrapper, so the status outlives this service instance.
	 */
	private static final String	PREF_NAME						= PACKAGE_NAME + ".PlaylistManager";

	private static final String	PLAYLIST_LOADED					= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String			PLAYLIST_NOT_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String	PLAYLIST_EXPANDED				= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String	PLAYLIST_SAVED					= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String			EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	static final String			EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// In milliseconds
	private static final String	EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String	STATUS_KEY						= "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int before widening to long. Used only
	 * when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0.
	 */
	private static final long	DEFAULT_MAX_AGE_MILLISECS		= 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Static, so it survives the service being destroyed; written by a successful load or expand
	 * and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist		currentPlaylist					= null;
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// Encapsulates a load operation
	private volatile Playlist.PlaylistLoader		playlistStore;
	// Encapsulates an expand operation
	private volatile Playlist.PlaylistExpander		playlistBuilder;
	// Current status of this service's playlist operation
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;
	// True if a request to cancel an operation has been received.
	private volatile boolean						cancelled;

	public Audioplayer_1580798188_3c25a9d25c_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( Audioplayer_1580798188_3c25a9d25c_PlaylistManager.class.getSimpleName() );
	}

	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1580798188_3c25a9d25c_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 accepts a cached copy of any age
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if the write throws IOException. Storing the loader in playlistStore exposes it
	 * to onDestroy, which leaves it alone while the status is SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		playlistStore = new Playlist.PlaylistLoader( playlist );
		if( playlistStore != null )
		{
			try
			{
				playlistStore.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * Loads a playlist from internal storage.
	 * 
	 * @param filename
	 *            The name of the file to read from.
	 * @param maxAgeMillis
	 *            The maximum age in milliseconds for a fresh cached copy.
	 * @return Playlist or null upon an error. A null playlist may or may not indicate an error.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		// A fresh loader for each call, kept in the field so onStartCommand and onDestroy can mark
		// it cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if( playlistStore == null )
		{
			return null;
		}

		Playlist playlist = null;
		try
		{
			// Captured before the read, so the time spent loading does not count toward the
			// playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistStore.load( this, filename );
			if( playlistStore.isCancelled() || playlistStore.isFailed() )
			{
				// Load was cancelled or failed
				if( !playlistStore.isCancelled() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return null;
			}

			// How old is the playlist?
			long age = currentTimeMillis - playlistStore.savedTimeMillis;
			// A maxAgeMillis of 0 skips the age check entirely. With 86,400,000, a copy saved
			// 1,000 ms before the read has age 1000 and is FRESH. A saved time later than now
			// gives a negative age and counts as STALE. A stale result leaves playlist null, so
			// the caller broadcasts PLAYLIST_NOT_LOADED.
			if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
			{
				setStatus( PlaylistStatus.STALE );
			}
			else
			{
				playlist = playlistStore.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService hears about the playlist here, before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded( playlist );
			}
		}
		catch( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return playlist;
	}

	/**
	 * Each change goes to the field, which the broadcasts and onDestroy read, and is committed to
	 * preferences, which the static readers in other components read.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatusPreference( STATUS_KEY, status );
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the status set just before the call, so receivers can tell which failure
		// occurred.
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
		{
			broadcast.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void saveStatusPreference( String key, PlaylistStatus status )
	{
		SharedPreferences sharedPref = getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
		if( sharedPref != null )
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously on the calling thread, so the stored status is
				// current before the next step runs.
				editor.commit();
			}
		}
	}

	private static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
		if( sharedPref != null && sharedPref.contains( STATUS_KEY ) )
		{
			String nameInCaps = sharedPref.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			// May throw IllegalArgumentException if name is invalid!
			playlistStatus = PlaylistStatus.valueOf( nameInCaps );
		}

		return playlistStatus;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Cancel a pending or running load unless a save is in progress
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistStore != null )
			{
				if( playlistStore.isPending() || playlistStore.isRunning() )
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if( playlistBuilder != null )
		{
			if( playlistBuilder.isPending() || playlistBuilder.isRunning() )
			{
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				// Set before the filename is checked, so isLoadingOrExpanding briefly reports true
				// even for a request that then fails.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,	DEFAULT_MAX_AGE_MILLISECS );				
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				// Any cancellation source reports CANCELLED_LOADING and overrides whatever status
				// loadPlaylist set: the flag from onStartCommand, the loader, or an expander left
				// from an earlier intent.
				if( cancelled || playlistStore != null && playlistStore.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status field tells
				// receivers which one occurred.
				if( playlist == null )
				{
					final Intent errorBroadcast = new Intent();
					errorBroadcast.setAction( PLAYLIST_NOT_LOADED );
					errorBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
					errorBroadcast.putExtra( EXTRA_STATUS, status.name() );
					errorBroadcast.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( errorBroadcast );
					return;
				}
				if( playlist == null )
				{
					return;
				}
				final Intent broadcast = new Intent();
				broadcast.setAction( PLAYLIST_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				// currentPlaylist is replaced only after a successful load.
				currentPlaylist = playlist;
				broadcast.putExtra( EXTRA_FILENAME, filename );
				broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				broadcastManager.sendBroadcast( broadcast );
			}
			else
			if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				final Playlist newPlaylist;

				Playlist playlistProduct = currentPlaylist;
				String playlistId = null;
				// Expanding needs an earlier load, expand or setCurrentPlaylist call to have
				// filled currentPlaylist.
				if( playlistProduct == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				playlistId = playlistProduct.id;
				// Each id defaults to 0 and must name a string-array resource; getStringArray
				// throws Resources.NotFoundException for an id that does not exist.
				final int resIdSrcStreams = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int resIdTitles = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int resIdDescriptions = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int resIdTrackTypes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String dstFilename = intent.getStringExtra( EXTRA_FILENAME );
				// The flag is ignored when the filename is empty. When the extra is missing,
				// dstFilename is null and the expression stays true if the flag is set;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( dstFilename ) &&		intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ); 
				
				// Checked once before building; a cancel that arrives during the build is detected
				// through playlistBuilder.isCancelled below.
				if( cancelled )
				{
					newPlaylist = null;
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistProduct.id );
					return;
				}
				else
				if( playlistProduct == null )
				{
					newPlaylist = null;
				}
				else
				{
					Resources res = getResources();
					if( res != null )
					{
						playlistBuilder = new Playlist.PlaylistExpander( playlistProduct.id, playlistProduct.name );
						if( playlistBuilder != null )
						{
							String[] srcFiles = res.getStringArray( resIdSrcStreams );
							String[] titles = res.getStringArray( resIdTitles );
							String[] descriptions = res.getStringArray( resIdDescriptions );
							String[] trackTypes = res.getStringArray( resIdTrackTypes );

							// The metadata comes from the current playlist, and the tracks come
							// only from the four resource arrays.
							playlistBuilder.description = playlistProduct.description;
							playlistBuilder.genre = playlistProduct.genre;
							playlistBuilder.author = playlistProduct.author;
							playlistBuilder.copyright = playlistProduct.copyright;
							
							newPlaylist = playlistBuilder.addTracks( srcFiles, titles, descriptions,	trackTypes ).build();
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						newPlaylist = null;
					}
				}

				// Tested before newPlaylist, so a cancelled expansion reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if( playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}

				if( newPlaylist != null )
				{
					// If a save follows, the stored status moves on to SAVING, then SAVED or
					// ERROR_SAVING. Receivers of PLAYLIST_EXPANDED that read preferences may
					// therefore see a later state.
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService gets the expanded playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded( newPlaylist );
					if( newPlaylist != null )
					{
						final Intent broadcast = new Intent();
						broadcast.setAction( PLAYLIST_EXPANDED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = newPlaylist;
						broadcast.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
						broadcastManager.sendBroadcast( broadcast );
					}
					if( saveAfterExpanding )
					{
						// The save runs on this same worker thread before the next queued intent.
						savePlaylist( newPlaylist, dstFilename ); 
					}
					return;
				}

				// Reached when getResources returned null or the build produced no playlist.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
			else
			if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );				
				// Saves whatever currentPlaylist holds at this point; savePlaylist sets SAVING
				// again and reports a null playlist as ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );				
			}
			else
			if( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander while onHandleIntent is still running it. super still queues the CANCEL intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if( playlistStore != null )
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( playlistBuilder != null )
				{
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}

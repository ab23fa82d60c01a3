/*
 * Runs playlist work on a background worker: loading a playlist file, adding tracks from
 * string-array resources to the current playlist, and saving a playlist, with each outcome sent as
 * a local broadcast. onHandleIntent picks the job by intent action and handles one intent at a
 * time; loading and saving use a Playlist.PlaylistLoader, and expanding uses a
 * Playlist.PlaylistExpander. Every status change goes through setStatus, which also writes the
 * status name to shared preferences so that the static readers can query it from other components.
 * A cancel intent is caught in onStartCommand on the main thread, where it sets volatile flags
 * that the worker checks once loading or expanding returns. The current playlist lives in a static
 * field that callers reach through setCurrentPlaylist and getCurrentPlaylist.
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

public class Audioplayer_1580885902_676003d23d_PlaylistManager extends IntentService
{
	/**
	 * Shared start of every action and broadcast name declared at the bottom: adding action.LOAD
	 * to this prefix gives the load action. The extra keys use a shorter prefix and do not start
	 * with it.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.";
	}
	
	/**
	 * The name is given to the worker thread. The in-memory status starts as UNKNOWN for each new
	 * instance, while the persisted status read by the static helpers keeps whatever the last
	 * instance wrote.
	 */
	public Audioplayer_1580885902_676003d23d_PlaylistManager()
	{
		super(Audioplayer_1580885902_676003d23d_PlaylistManager.class.getSimpleName());
		m_status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check and
	 * accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent(
				  actionLoad, 
				  null, 	
				  context, 
				  Audioplayer_1580885902_676003d23d_PlaylistManager.class);
		i.putExtra(extraFilename, filename);
		i.putExtra(extraMaxAgeInMillis, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist result = null;
		// Kept in the field rather than a local so that onStartCommand and onDestroy, on the main
		// thread, can mark this load as cancelled while it runs.
		m_playlistLoader = new Playlist.PlaylistLoader();
		
		if(m_playlistLoader != null)
		{
			try
			{
				// Age is measured from the moment loading began, not from when it finished.
				final long startTime = System.currentTimeMillis();
				m_playlistLoader.load(this, filename);

				
				// On a cancel the result stays null and the status is left as it was; a failure
				// without an exception also leaves the result null and sets ERROR_LOADING.
				if (!m_playlistLoader.isCancelled() && m_playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!m_playlistLoader.isCancelled() && !m_playlistLoader.isFailed())
				{
					final long playlistAge = startTime - m_playlistLoader.lastModified;
					// With the one-day default of 86,400,000 ms, a file last modified two hours
					// before the start has an age of 7,200,000 and is FRESH, while one modified
					// two days earlier is STALE and the result stays null. A negative age, from a
					// file time after the start, also counts as STALE unless the max age is 0 or
					// less.
					if(maxAgeInMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMillis))
					{
						result = m_playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent checks for cancellation, so the audio
						// service receives the playlist even when the load is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to get
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//ALLOW SAVING TO FINISH!!!
		if(m_status != PlaylistStatus.SAVING)
		{
			if(m_playlistLoader != null && (m_playlistLoader.isLoading() || m_playlistLoader.isSaving()))
			{
				m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status.
		if(m_playlistExpander != null && (m_playlistExpander.isLoading() || m_playlistExpander.isExpanding()))
		{
			m_playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the base class queues it for the
	 * worker, so a cancel reaches a job that is already running. The cancel intent is still queued
	 * afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if (actionCancel.equals(action))
			{
				// This class never resets the flag, so any later load or expand request handled by
				// the same instance is also reported as cancelled.
				m_isCancelled = true;
				if(m_playlistLoader != null)
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(m_playlistExpander != null)
				{
					m_playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Called on the single worker thread with one queued intent at a time, so the load, expand and
	 * save branches do not overlap within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (actionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// createLoadIntent always sets this extra to 0. The one-day default applies only
				// to intents that lack the extra.
				final long maxAgeInMillis = intent.getLongExtra(extraMaxAgeInMillis, 24*60*60*1000L); //1 day
				// A null or empty name skips loading and reports ERROR_LOADING; a null filename is
				// left out of the error broadcast.
				if(filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Checked after loading returns, so a cancel that arrives during the load
					// turns the outcome into CANCELLED_LOADING even if a playlist was built.
					if(!m_isCancelled 
						&& (m_playlistLoader == null || !m_playlistLoader.isCancelled())
						&& (m_playlistExpander == null || !m_playlistExpander.isCancelled())
					)
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(actionPlaylistLoaded);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								m_currentPlaylist = playlist;
								loadedIntent.putExtra(extraFilename, filename);
								loadedIntent.putExtra(extraPlaylistId, playlist.id);
								
								m_broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(actionPlaylistNotLoaded);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							notLoadedIntent.putExtra(extraStatus, m_status.name());
							notLoadedIntent.putExtra(extraFilename, filename);
							
							m_broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the static current playlist. Without one, the request ends
				// with ERROR_EXPANDING and an error broadcast that carries neither a filename nor
				// an id.
				final Playlist addToExistingPlaylist = m_currentPlaylist;

				if(addToExistingPlaylist != null)
				{
					final String addToExistingPlaylistId = addToExistingPlaylist.id;
							
					// All four ids come from the intent and default to 0 when the extra is absent,
					// so the caller must supply real string-array ids for getStringArray to
					// resolve.
					final int filesResourceId = intent.getIntExtra(extraFilesResourceId, 0);
					final int titlesResourceId = intent.getIntExtra(extraTitlesResourceId, 0);
					final int descriptionsResourceId = intent.getIntExtra(extraDescriptionsResourceId, 0);
					final int tracktypesResourceId = intent.getIntExtra(extraTracktypesResourceId, 0);
					final String expandedPlaylistLocalFilename = intent.getStringExtra(extraFilename);
					// Saving needs the flag set and a name that is not empty. A missing name
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(expandedPlaylistLocalFilename) && intent.getBooleanExtra(extraSavePlaylistAfterExpanding, false));

					if(!m_isCancelled)
					{
						if(addToExistingPlaylist != null)
						{
							final Resources resources = this.getResources();
							if(resources != null)
							{
									final String addToExistingPlaylistTitle = addToExistingPlaylist.title;
									// Stored in the field so that a cancel on the main thread can
									// reach it. It is built from the existing playlist's id and
									// title.
									m_playlistExpander = new Playlist.PlaylistExpander(addToExistingPlaylistId, addToExistingPlaylistTitle);
									if(m_playlistExpander != null)
									{
										final String[] files = resources.getStringArray(filesResourceId);
										final String[] titles = resources.getStringArray(titlesResourceId);
										final String[] descriptions = resources.getStringArray(descriptionsResourceId);
										final String[] tracktypes = resources.getStringArray(tracktypesResourceId);
										
										// take over the existing playlist's settings
										m_playlistExpander.description = addToExistingPlaylist.description;
										m_playlistExpander.author = addToExistingPlaylist.author;
										m_playlistExpander.category = addToExistingPlaylist.category;
										m_playlistExpander.artwork = addToExistingPlaylist.artwork;
										
										final Playlist.PlaylistExpander expander = m_playlistExpander.addTracks(files, titles, descriptions, tracktypes);
										playlist = expander.build();
									}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, addToExistingPlaylistId);
						return;
					}
					// Checked after building, so a cancel that arrived during expansion wins over
					// a built playlist.
					if(m_playlistExpander != null && m_playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, addToExistingPlaylistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist, before the current playlist is
						// replaced by it below.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(actionPlaylistExpanded);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							m_currentPlaylist = playlist;
							loadedIntent.putExtra(extraPlaylistId, playlist.id);
							
							m_broadcastManager.sendBroadcast(loadedIntent);
						}
						
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, expandedPlaylistLocalFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, addToExistingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSave.equals(action))
			{
				// Setting SAVING first keeps onDestroy from cancelling the loader. The save works
				// on the static current playlist, and savePlaylist fails with ERROR_SAVING when
				// there is none.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = m_currentPlaylist;
				final String filename = intent.getStringExtra(extraFilename);
				savePlaylist(playlist, filename);
			}
			else if (actionCancel.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException during the save all reach the
	 * ERROR_SAVING lines at the bottom; a successful save returns early and skips them.
	 */
	private void savePlaylist(Playlist toSave, String filename)
	{
		if(toSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			m_playlistLoader = new Playlist.PlaylistLoader(toSave);
			if(m_playlistLoader == null)
				return;
			try
			{
				m_playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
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
	 * Keeps two copies of the status in step: the in-memory one, read by broadcastError and
	 * onDestroy, and the persisted one, read by the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		m_status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(actionPlaylistSaved);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(extraFilename, filename);
		
		m_broadcastManager.sendBroadcast(loadedIntent);
	}
	
	/**
	 * The status extra is taken from m_status, so each caller sets the failure status just before
	 * calling this. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistToUpdate)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(actionError);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(extraStatus, m_status.name());
		if(filename != null)
		{
			errorIntent.putExtra(extraFilename, filename);
		}
		if(playlistToUpdate != null)
		{
			errorIntent.putExtra(extraPlaylistId, playlistToUpdate);
		}
		m_broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the worker moves on. The
	 * preferences name must match the one used in readStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences settings = this.getSharedPreferences(
				"com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager", MODE_PRIVATE);
		if(settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so the result reflects the last status that any instance wrote,
	 * even after that instance is gone.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is static, so the playlist is shared by every instance and by callers outside the
	 * service.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		m_currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A missing key gives UNKNOWN. Stored values come only from name() in saveStatus, so valueOf
	 * maps each of them back to a constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				"com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager", MODE_PRIVATE);
		
		if(settings != null && settings.contains("STATUS"))
		{
			return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private static Playlist m_currentPlaylist;
	/**
	 * Volatile because these fields are shared between the main thread, in onStartCommand and
	 * onDestroy, and the worker thread.
	 */
	private volatile PlaylistStatus m_status;
	private volatile boolean m_isCancelled;
	private volatile Playlist.PlaylistLoader m_playlistLoader;
	private volatile Playlist.PlaylistExpander m_playlistExpander;
	private LocalBroadcastManager m_broadcastManager;
	
	/**
	 * Extra keys used both in request intents and in the result broadcasts; replies carry the
	 * filename, status and playlist id.
	 */
	private static final String extraFilename = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAgeInMillis = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResourceId = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResourceId = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResourceId = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTracktypesResourceId = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSavePlaylistAfterExpanding = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String actionLoad = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.action.LOAD";
	private static final String actionExpand = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.action.EXPAND";
	private static final String actionSave = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.action.SAVE";
	private static final String actionCancel = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through the local broadcast manager, each with the default category.
	 */
	private static final String actionError = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.broadcast.ERROR";
	private static final String actionPlaylistLoaded = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String actionPlaylistNotLoaded = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String actionPlaylistExpanded = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String actionPlaylistSaved = "com.ixlerel.dev12180.app159317.Audioplayer_1580885902_676003d23d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String extraStatus = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS";
	private static final String extraPlaylistId = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.PLAYLIST_ID";
}

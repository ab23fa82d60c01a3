/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome through local broadcasts. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a
 * time on the IntentService worker thread. onStartCommand runs on the main thread and handles
 * CANCEL, so it can flag the running loader or expander at once. Every step goes through
 * setStatus, which keeps the status in a volatile field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context without an instance. The
 * static currentPlaylist is set by a successful load, replaced by an expansion, and read by save
 * and expand.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlerel.dev12180.app159317.Playlist.PlaylistExpander;
import com.ixlerel.dev12180.app159317.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580872941_c860fdea49_PlaylistManager extends IntentService 
{
	public Audioplayer_1580872941_c860fdea49_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audioplayer_1580872941_c860fdea49_PlaylistManager");
		// Only the in-memory field starts as UNKNOWN; the persisted status keeps its last value
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	private static final String ACTION_PREFIX = "com.ixlerel.dev12180.app159317.Audioplayer_1580872941_c860fdea49.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev12180.app159317.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Limits how old the file's last modification may be. When the extra is absent, onHandleIntent
	 * uses one day (86400000 ms); zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which the status name is stored in the PREFS_NAME preferences.
	 */
	private static final String STATUS = "STATUS";
	public static final String PREFS_NAME = "com.ixlerel.dev12180.app159317.Audioplayer_1580872941_c860fdea49.PlaylistManager";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist is shared across service instances and reached by other classes
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	    
    /**
     * Passes a max age of 0, so a load started through this intent accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(Audioplayer_1580872941_c860fdea49_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_1580872941_c860fdea49_PlaylistManager.class);
		
		intent.putExtra(Audioplayer_1580872941_c860fdea49_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1580872941_c860fdea49_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last status written even after the
     * service has stopped. EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if (status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if (status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if (status == PlaylistStatus.EXPANDING)
    	{
    		return true;
    	}
    	
    	return false;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts stay inside this process. Every broadcast helper relies on this being
		// set before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If we're currently saving the playlist to file,
		// we will keep going
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null) 
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is passed straight to the superclass.
		if (intent != null)
	    {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// The flag stays set for this service instance. It is checked after a load and
				// before an expansion.
				cancelled = true;
				
				if (loader != null) 
				{
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			 }
	     }
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		 if (intent != null) 
	     {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 
	        			86400000L);
	        	
	        	Playlist playlist = null;
	        	
	        	// For a missing or empty name, the error broadcast carries ERROR_LOADING and no
	        	// filename extra, because broadcastError skips null values.
	        	if (filename == null || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		playlist = loadPlaylist(filename, maxAgeMilliSeconds);
	        		
	        		// Any of the three cancellation signals wins over the load result, even when a
	        		// playlist was built.
	        		if (cancelled ||
	        				(loader != null && loader.isCancelled()) ||
	        				(expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else
	        		{
	        			if (playlist != null)
	        			{
	        				if (playlist != null)
	        				{
		        				final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
		        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
	        				}
	        			}
	        			else
	        			{
	        				final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		}
	        	}	
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Takes one snapshot of the shared field, so a later change does not affect this
	        	// expansion.
	        	final Playlist original = currentPlaylist;
	        	
	        	if (original != null)
	        	{
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes the empty check. If the extra is true, savePlaylist
	        		// then rejects the null name and broadcasts ERROR_SAVING after EXPANDED.
	        		final boolean saveAfterExpanding = !"".equals(filename) && 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		Playlist expanded = null;
	        	
		        	// This catches a cancel that arrived before the expander was created.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	        			return;
		        	}
		        	else
		        	{
		        		if (original != null)
		        		{
		        			final Resources resources = getResources();
		        			
		        			if (resources != null)
		        			{
			        			expander = new PlaylistExpander(original.id, original.sourceName);
			        			
			        			if (expander != null)
			        			{
				        			String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
				        			
			        				// The expanded playlist keeps the original's scope, sort
			        				// order, mode and flags.
			        				expander.scope = original.scope;
									expander.sortOrder = original.sortOrder;
									expander.mode = original.mode;
									expander.flags = original.flags;
									
			        				expanded = expander.expand(files, titles, descriptions, trackTypes).build();
			        			}
		        			}
		        		}
		        	}
		        		
	                // This catches a cancel that arrived while expand was running. It takes
	                // priority over a built result.
	                if (expander != null &&
	                		expander.isCancelled())
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, original.id);
	                }
	        		else if (expanded != null)
	        		{
        				setStatus(PlaylistStatus.EXPANDED);

        				// AudioService is given the expanded playlist. currentPlaylist is replaced
        				// only below.
        				AudioService.notifyPlaylistExpanded(expanded);
        				
        				if (expanded != null)
        				{
	        				final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
        				}
        					        		
        				// With saving, the status moves EXPANDED, then SAVING, then SAVED or
        				// ERROR_SAVING.
        				if (saveAfterExpanding)
        				{
        					savePlaylist(expanded, filename);
        				}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, original.id);
	        		}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, (String)null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever playlist is current. If none is loaded, savePlaylist reports
	        	// ERROR_SAVING.
	        	final Playlist playlist = currentPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Cancelling is handled in onStartCommand
	        }
	     }
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough. Otherwise it
	 * returns null and leaves a status saying why, which onHandleIntent forwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
		
    	loader = new PlaylistLoader();
    	
    	if (loader != null)
    	{
	    	try
	    	{
             	// The time is read before loading, so slow loading does not add to the file's
             	// measured age.
             	long now = System.currentTimeMillis();
             	
             	loader.load(this, filename);
             	
             	// When the loader was cancelled, the status stays LOADING and null is returned.
             	// When it failed without throwing, the status is ERROR_LOADING.
             	if (!loader.isCancelled() && !loader.hasFailed())
             	{
                	long lastModified = loader.lastModified;
                 	// Example: with now at 10000 and lastModified at 4000, the age is 6000. A max
                 	// age of 5000 gives STALE, and 7000 gives FRESH. A negative age (modification
                 	// time in the future) gives STALE unless the limit is off.
                 	long millisSinceLastModified = now - lastModified;
                 	
                 	// a non-positive maxAgeMilliSeconds means no age restriction
	                if (maxAgeMilliSeconds <= 0 ||
	                	(millisSinceLastModified >= 0 && millisSinceLastModified <= maxAgeMilliSeconds))
	                {
	                	playlist = loader.build(this);
                    	
	                	setStatus(PlaylistStatus.FRESH);
	                	
	                	// AudioService is told only about fresh playlists. Stale ones are not
	                	// built.
	                	AudioService.notifyPlaylistLoaded(playlist);
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.STALE);
	                }    	
             	}
             	else if (loader.hasFailed())
             	{
             		setStatus(PlaylistStatus.ERROR_LOADING);
             	}
	    	}
	 		catch (FileNotFoundException ex)
	 		{
	 			// This catch must come before the IOException one because FileNotFoundException is
	 			// a subclass of it.
	 			setStatus(PlaylistStatus.NOT_FOUND);
	 		}
	    	catch (IOException ex)
	    	{
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
	    	
    	return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Every failure path ends at the shared
	 * error tail with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && 
     		filename != null &&
    		!"".equals(filename))
    	{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel or onDestroy afterwards acts on this
			// save loader.
			loader = new PlaylistLoader(playlist);
    		
    		if (loader == null)
    		{
    			return;
    		}
    		
			try
			{
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps a successful save from falling through to the error tail.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field and the preferences are updated together, so in-process readers and the static
		// checks agree.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The status lives in private preferences and is read fresh on every call.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		if (prefs.contains(STATUS))
    		{
    			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    			// valueOf needs the exact constant name; saveStatus stores it with name(), so the
    			// two match.
    			status = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	
    	return status;
	}
    
	private void saveStatus(String key, PlaylistStatus status)
	{
    	SharedPreferences prefs = getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
        	{
    			editor.putString(key, status.name());
    			// commit writes synchronously on the worker thread, so a getStatus call after
    			// setStatus returns sees the new value.
    			editor.commit();
        	}
    	}
	}
}

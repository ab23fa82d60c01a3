/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept both in the status field and,
 * through setStatus, in a private SharedPreferences file, so the static isLoading, isExpanding and
 * isSaving checks can read it from any component. The loaded or expanded playlist sits in a static
 * field that the broadcast helpers update just before sending. EXPAND and SAVE work on whatever
 * that field holds, so a playlist must be loaded or set first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audioplayer_1580869695_eb3f330400_PlaylistManager extends IntentService {

    /**
     * Mirrors the persisted status for this instance. onDestroy reads it on the main thread to
     * decide whether the loader may be cancelled, and the error and not-loaded broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and never cleared for this instance. LOAD checks it after
     * loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every caller through the static accessors. A successful load or expansion
     * broadcast replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1580869695_eb3f330400_PlaylistManager() {
        super("Audioplayer_1580869695_eb3f330400_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev12180.app159317.Audioplayer_1580869695_eb3f330400.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		
		// EXPANDING counts as loading here, and it also counts as saving in isSaving.
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.ixlerel.dev12180.app159317.Audioplayer_1580869695_eb3f330400.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		// Gives UNKNOWN until setStatus has stored a value. Stored values are always enum names
		// written by saveStatus, so valueOf reads them back.
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		
		return playlistStatus;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(action("LOAD"), null, context, Audioplayer_1580869695_eb3f330400_PlaylistManager.class);
		
		intent.putExtra(extra("FILENAME"), filename);
        // A zero maximum age turns off the staleness check in loadPlaylist. A missing extra
        // instead falls back to one day.
        intent.putExtra(extra("MAX_AGE_MILLISECS"), 0L);

        return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader assigned by savePlaylist is not flagged cancelled while the status is SAVING,
		// but the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        
        final String action = intent.getAction();
        
        if (action("LOAD").equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(extra("FILENAME"));
            // defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(extra("MAX_AGE_MILLISECS"), 86400000L);

            if (filename == null || "".equals(filename)) {
            	// Status is set before broadcasting because broadcastError copies the status field
            	// into its STATUS extra.
            	setStatus(PlaylistStatus.ERROR_LOADING);
       			broadcastError(filename, null);
            	
            	return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 

            // A cancelled load returns null with the status still LOADING. This check turns that
            // into CANCELLED_LOADING instead of a not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
       			broadcastError(filename, null);
            	
            	return;
            }
            
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Not-loaded covers stale, missing, unreadable and failed files, and receivers
				// tell these apart by the STATUS extra, such as STALE or NOT_FOUND.
				broadcastPlaylistNotLoaded(filename);
			}
        } else if (action("EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
			final Playlist playlist = getCurrentPlaylist();
			String playlistId;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        	String filename;
        	boolean saveAfterExpanding;
        	Resources res;
        	Playlist expandedPlaylist;
        	String[] files;
        	String[] titles;
        	String[] descriptions;
        	String[] trackTypes;

			// Without a prior load or setCurrentPlaylist there is nothing to expand, so it reports
			// ERROR_EXPANDING with neither a filename nor a playlist id.
			if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
       			broadcastError(null, null);

       			return;
			}
 
        	playlistId = playlist.id;
			// Each resource id defaults to 0 when absent and is passed straight to getStringArray,
			// so callers must supply all four.
			filesResId = intent.getIntExtra(extra("FILES_RES_ID"), 0);
			titlesResId = intent.getIntExtra(extra("TITLES_RES_ID"), 0);
			descriptionsResId = intent.getIntExtra(extra("DESCRIPTIONS_RES_ID"), 0);
			trackTypesResId = intent.getIntExtra(extra("TRACK_TYPES_RES_ID"), 0);
			filename = intent.getStringExtra(extra("FILENAME"));
			// An empty filename turns saving off. A null filename leaves it on, and savePlaylist
			// then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(extra("SAVE_AFTER_EXPANDING"), false);
			expandedPlaylist = null;

			if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlist.id);

            	return;
           	} else if (playlist != null) {
			    res = getResources();
			    
				if (playlist != null && res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
					if (expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.artist = playlist.artist;
						expander.description = playlist.description;
						expander.imageFile = playlist.imageFile;
						// The new playlist keeps the id, name, title, artist, description and
						// image of the current one and takes its tracks from the four resource
						// arrays.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    }
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);

            	return;
            }
        	
            // The order matters: AudioService is told first, then the broadcast makes the expanded
            // playlist current, and only then is it saved. A failed save therefore still leaves
            // the expansion in place and current.
            if (expandedPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
        		AudioService.notifyPlaylistExpanded(expandedPlaylist);
            	broadcastPlaylistExpanded(expandedPlaylist);
            	
            	if (saveAfterExpanding) {
            		savePlaylist(expandedPlaylist, filename);
            	}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
       			broadcastError(null, playlistId);
            }
        } else if (action("SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
			final String filename = intent.getStringExtra(extra("FILENAME"));
			final Playlist playlist = getCurrentPlaylist();
      
			// Saves whatever playlist is current. A null playlist or an empty filename ends in
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
        } else if (action("CANCEL").equals(action)) {
        	// handled in onStartCommand()
        }
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the load was cancelled
     * or failed. A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {
			final long now = System.currentTimeMillis();
			long ageMillis;

			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// With a maximum age of 86400000 and a file saved two days ago, the age is
				// 172800000, which is over the limit, so the result is STALE and null. A negative
				// age, from a save time later than now, is also treated as stale.
				ageMillis = (now - loader.savedAtMillis);
					
				if (maxAgeMilliSecs > 0l && (ageMillis < 0l || ageMillis > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);

					return playlist;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.notifyPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} catch (FileNotFoundException e) {
			playlistStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(playlistStatus);
		
		return playlist;
    }
    
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

        	return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier load. onDestroy does not cancel it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
        	return;
        }

        try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		
		if (intent != null) {
			action = intent.getAction();
			
	        // CANCEL is handled here because onHandleIntent processes intents one after another,
	        // so a queued CANCEL would only be reached after the work it is meant to stop. The
	        // running work reads the flags set here.
	        if (action("CANCEL").equals(action)) {
	        	cancelled = true;
	        	
	        	if (loader != null) {
				    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        	
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	
	        	stopSelf();
	        }
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev12180.app159317.Audioplayer_1580869695_eb3f330400.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
   		Intent i = new Intent();
   		
		i.setAction(actionBroadcast("ERROR"));
   		i.addCategory(Intent.CATEGORY_DEFAULT);
       	i.putExtra(actionBroadcastExtra("STATUS"), status.name());
       	
       	if (filename != null) {
           	i.putExtra(actionBroadcastExtra("FILENAME"), filename);
       	}

       	if (playlistId != null) {
           	i.putExtra(actionBroadcastExtra("PLAYLIST_ID"), playlistId);
       	}

       	broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
   		Intent i = new Intent();

		i.setAction(actionBroadcast("PLAYLIST_LOADED"));
   		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling getCurrentPlaylist get the playlist just
		// loaded.
		setCurrentPlaylist(playlist);
		i.putExtra(actionBroadcastExtra("FILENAME"), filename);
		i.putExtra(actionBroadcastExtra("PLAYLIST_ID"), playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
   		Intent i = new Intent();

		i.setAction(actionBroadcast("PLAYLIST_NOT_LOADED"));
   		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(actionBroadcastExtra("STATUS"), status.name());
		i.putExtra(actionBroadcastExtra("FILENAME"), filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
   		Intent i = new Intent();

		i.setAction(actionBroadcast("PLAYLIST_EXPANDED"));
   		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Like a load, the expanded playlist becomes current before receivers hear about it.
		setCurrentPlaylist(playlist);
		i.putExtra(actionBroadcastExtra("PLAYLIST_ID"), playlist.id);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
   		Intent i = new Intent();

		i.setAction(actionBroadcast("PLAYLIST_SAVED"));
   		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(actionBroadcastExtra("FILENAME"), filename);
		broadcaster.sendBroadcast(i);
	}
	
    private static String action(String action) {
        // For example, action("LOAD") is the prefix followed by "action.LOAD". Broadcasts use
        // "broadcast." instead, so a request and a result never share an action string.
        return getActionPrefix() + "action." + action;
    }

    private static String actionBroadcast(String action) {
        return getActionPrefix() + "broadcast." + action;
    }

    /**
     * Broadcast extras use the same keys as request extras, so FILENAME maps to the same string in
     * both.
     */
    private static String actionBroadcastExtra(String extra) {
    	return extra(extra);
    }
    
    private static String extra(String extra) {
        // Extra keys use their own prefix, which differs from getActionPrefix.
        return "com.ixlerel.dev12180.app159317.PlaylistManager.extra." + extra;
    }
}

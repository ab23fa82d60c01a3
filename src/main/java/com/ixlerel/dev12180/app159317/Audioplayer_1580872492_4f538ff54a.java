/*
 * Runs a playlist screen whose playback happens in a bound AudioService and whose download and
 * cache state comes from a bound AudioCacheService. The playlist is either built from resource
 * arrays at once or loaded and expanded by the playlist manager service, which replies with local
 * broadcasts that PlaylistManagerReceiver turns into the shown list. AudioServiceReceiver mirrors
 * the service's state, position and title into the control bar, but only while this screen's
 * playlist is the one the service holds. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them. The rest handles the control buttons, the
 * options and per-track context menus, the track-info dialogs and setting a track as a system
 * sound.
 */
package com.ixlerel.dev12180.app159317;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev12180.app159317.AudioService.PlaybackState;
import com.ixlerel.dev12180.app159317.CacheItem.CacheState;
import com.ixlerel.dev12180.app159317.Playlist.AdvanceReason;
import com.ixlerel.dev12180.app159317.Playlist.PlaylistType;
import com.ixlerel.dev12180.app159317.Playlist.RepeatMode;
import com.ixlerel.dev12180.app159317.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1580872492_4f538ff54a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Registered in onStart for the five service actions and unregistered in onStop, so updates
	 * only arrive while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String what = intent.getAction();
			
			// Without this check, a service playing some other playlist would drive this screen's
			// title, seek bar and buttons.
			if (!isActivePlaylist()) {
				return;
			}
		    
		    if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(what)) {
		    	String state = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
		    	intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
		    	// valueOf throws IllegalArgumentException when the extra is not an enum constant
		    	// name, and NullPointerException when the extra is missing.
		    	PlaybackState playbackState = PlaybackState.valueOf(state);
		    	switch (playbackState) {
		    	case Preparing:
		    		if (audioService != null) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		// Preparing counts as playing here, so the pause button shows while the track
		    		// loads.
		    		updatePlayPauseButtons(true);
		    		showTimeViews();
		    		if (seekBar != null) {
		    			seekBar.setProgress(0);
		    		}
		    		setCurrentTime("0:00");
		    		break;
		    	case Stopped:
		    		resetProgress();
		    		updatePlayPauseButtons(false);
		    		showTimeViews();
		    		// The title is blanked only when it is not the no_track placeholder, so that
		    		// placeholder survives a stop.
		    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle("");
		    		}
		    		break;
		    	case Playing:
		    		updateSeekBar();
		    		updatePlayPauseButtons(true);
		    		showTimeViews();
		    		break;
		    	// Paused is the only state that leaves the time view blinking; the other three
		    	// states call showTimeViews, which stops blinkTimer and makes the time visible
		    	// again.
		    	case Paused:
		    		updatePlayPauseButtons(false);
		    		// blink the current time while paused
					if (blinkTimer != null) {
						blinkTimer.start();
					}
		    		break;
		    	default:
		    		break;
		    	}
				// Every state change repaints the whole list so the rows redraw from the
				// playlist's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		    } else if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(what)) {
		    	if (seekBar != null) {
		    		// The position is in the same unit as getCurrentPosition and getDuration, and
		    		// updateSeekBar sets the bar's max from getDuration, so it maps straight onto
		    		// the bar.
		    		int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setCurrentTime(TimeFormatter.format(position));
		    	}
		    } else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(what)) {
		    	String title = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
		    	// A missing or empty text shows no_track; a real text is replaced by "" while the
		    	// service is stopped and the title is not the placeholder, matching the Stopped
		    	// branch above.
		    	if (title == null || title.length() == 0) {
		    		title = getString(R.string.no_track);
		    	} else if ((audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    		title = "";
		    	}
		    	setTrackTitle(title);
		    } else if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(what)) {
		    	
		    } else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(what)) {
		    	String message = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
		    	// A null message leaves the current title in place.
		    	if (message != null) {
		    		setTrackTitle(message);
		    	}
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Registered in onStart for the two actions of the ringtone service and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String what = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(what)) {
				
			} else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(what)) {
				
			}
		}
	}

	/**
	 * Handles the replies to the LOAD request from onCreate and the EXPAND request from
	 * openPlaylistManager; the new playlist is read from the manager's static current playlist,
	 * not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String what = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(what)) {
				// current is judged against the old playlist before it is replaced: it is true
				// when the service has no playlist or holds one that matches this screen's, so the
				// service can then be pointed at the new object.
				boolean current = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
						current = true;
					}
				}
				// The modes are read before the swap and written onto the new playlist, so a
				// loaded file cannot override the user's saved repeat and shuffle choice.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist playlistFromFile = Audioplayer_1580872492_4f538ff54a_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// syncServicePlaylist carries the service's current index and playback state
					// into the new playlist before the list is redrawn.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a load writes the playlist back to file here; an expansion is saved by
					// the manager because openPlaylistManager sets SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					// audioService cannot be null here, because current only becomes true inside
					// the audioService != null check above.
					if (current) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
			        // A paused track makes the time blink again after the reload, since
			        // updateSeekBar does not start blinkTimer.
			        if (audioService != null && isActivePlaylist()) {
			        	if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
			        	}
			        }
				}
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(what)) {
				// A failed load falls back to expanding the playlist from resources, which starts
				// the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
				// it.
				openPlaylistManager();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(what)) {
				boolean current = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
						current = true;
					}
				}
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist playlistFromFile = Audioplayer_1580872492_4f538ff54a_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (current) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when getCurrentPlaylist returned null and the list was
				// left unchanged.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(what)) {
				
		    } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.ERROR".equals(what)) {
		    	String status = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
		    	if (status != null) {
		    		// valueOf throws on a status that is not a PlaylistStatus name; only
		    		// ERROR_EXPANDING stops the spinner, every other status leaves it running.
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    		switch (playlistStatus) {
		    		case ERROR_EXPANDING:
						stopRefreshAnimation();
		    			break;
		    		default:
		    			break;
		    		}
		    	}
		    }
		}
	}

	/**
	 * Walks the playlist in the background, brings each cached item's pinned flag and state in
	 * line with the cache settings and with what the audio service is playing, and reports whether
	 * anything changed.
	 */
	private final class CacheRefreshTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read every field through
		 * this reference.
		 */
		Audioplayer_1580872492_4f538ff54a activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist activityPlaylist = activity.playlist;
			boolean updated = false;
			// Without a playlist or a bound cache service the task changes nothing and returns
			// false, so no redraw follows.
			if (activityPlaylist != null && activity.cacheService != null) {
		        // The two settings are read once per run, so a change during the walk applies only
		        // from the next run.
		        boolean keepInCache = CacheSettings.isKeepInCache();
				boolean autoCache = CacheSettings.isAutoCache();
				if (activity.audioService != null) {
					// When this playlist is not the service's one, an empty item is compared
					// against each row instead of the service's current item.
					boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					// isCancelled is checked on every item, so a cancel from onStop ends the walk
					// at the next item.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.url;
					        boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isCached(fromUri)) {
				                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
				                // A pinned item stays pinned only while keep-in-cache is on and
				                // its file is still on disk; otherwise it is unpinned.
				                if (cacheItem.pinned) {
				                	if (!(keepInCache && activity.fileExistsInCache(cacheItem.fileName))) {
				    					activity.cacheService.setItemFlag(fromUri, false);
				    					updated = true;
				                	}
				                } else if (cacheItem.state == CacheState.DOWNLOADED) {
					                if (keepInCache && activity.fileExistsInCache(cacheItem.fileName)) {
					                    activity.cacheService.setItemFlag(fromUri, true);
					                } else {
					                    activity.cacheService.setItemStatus(fromUri, CacheState.NONE);
					                }
					                updated = true;
				                }
				                CacheState cacheState = cacheItem.state;
				                // With auto-cache on, a queued item starts downloading unless it
				                // cannot be downloaded or is a live stream; a row still marked
				                // PLAYING or STREAMING that is not the service's current track is
				                // marked STOPPED.
				                if (autoCache && cacheState == CacheState.QUEUED) {
				                	if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
				                		activity.cacheService.downloadFile(audioItem.url);
				                	}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!current || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; in any other state continue skips
							// the update flag.
							if (current && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheState.PLAYING);
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
									} else {
										continue;
									}
								}
								updated = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.url;
							if (activity.cacheService.isCached(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.pinned) {
									if (keepInCache && activity.fileExistsInCache(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (keepInCache && activity.fileExistsInCache(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
		    }
			// true when at least one cache entry was changed, which makes onPostExecute repaint
			// the list.
			return updated;
		}
		
		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task never repaints, and the repaint also needs the activity's recycler
			// view and adapter to exist.
			if (!isCancelled() && updated && activity.recyclerView != null) {
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
		
		@Override
		protected void onCancelled() {
		}

	}

    /**
     * True while track-info dialog 2 is meant to be open; it is saved with the state, keeps
     * onCreate from expanding the playlist, and onPrepareDialog only fills the dialog when it is
     * set.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * When true the playlist goes through the playlist manager: it is loaded on create, saved on
	 * stop, and ads refresh on restart.
	 */
	private boolean playlistExpandable;

	/**
	 * onCreate sets this false; when true, refreshPlaylistView or onServiceConnected plays track 0
	 * once and clears it.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, kept only when needRefreshAction is set; expanding its action view is
	 * what shows the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spin that was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * The list this screen shows; it can be a different object from the service's playlist even
	 * when the two match.
	 */
	private Playlist playlist;

	private CacheLoader pendingCacheOp;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Starting colors, replaced by applyToolbarColors from the toolbar theme or the swatch.
	 */
	private int textColor = -536870913;
	private int iconTint = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding is set when bindService is
	 * called; onStart skips binding while either is set and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates one context-menu entry, both when onCreateTrackMenu builds the menu and when
	 * onContextItemSelected handles it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The last text given to setTrackTitle, saved with the instance state so the title survives
	 * recreation, and compared with no_track to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Flipped on each blink tick; false makes the next tick hide the time.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so task callbacks post their dialog work
	 * through it onto that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, -1 meaning none; it is used once
	 * by onServiceConnected or refreshPlaylistView and then reset.
	 */
	private int autoPlayTrack = -1;
	private int swatchColor;
	
    /**
     * Binds the playback service and, on connect, reconciles its playlist with this screen's and
     * runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            audioService = (AudioService) ((ServiceBinder) obj).object.get();
            serviceBound = true;
			// The seek bar is refreshed first so an already running track shows its position and
			// duration at once.
			updateSeekBar();
			if (audioService != null && isActivePlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this playlist without being
				// told to play.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				} else {
					// On a match this screen adopts the service's own instance and points the
					// adapter at it, so both share one current index and playback state.
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// An explicit AutoPlayTrack index wins over autoPlayFirst; both are cleared so the
				// auto-play runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is kept here; only onDestroy clears it.
            serviceBound = false;
        }
    };

	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu starts the spin later.
	 */
	private void startRefreshAnimation() {
		boolean set = true;
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			set = false;
		}
		refreshSpinning = set;
	}

	/**
	 * Collapses the action view if the item exists and always clears the deferred flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Binds the cache service; on connect it selects "audio_cache.dat" as the current cache and
	 * passes this activity's own cache file name to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder obj) {
	        cacheService = (AudioCacheService) ((ServiceBinder) obj).object.get();
	        cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
	        cacheService.mergeAndDeleteCache("Audioplayer_1580872492_4f538ff54a_cache.dat");
	    }

		@Override
	    public void onServiceDisconnected(ComponentName arg0) {
			// pendingCacheOp is dropped with the connection.
			cacheBound = false;
			pendingCacheOp = null;
	    }		
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Text and scroll offset shown by track-info dialog 2, all saved with the instance state so
	 * the dialog reopens unchanged after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is non-null while progress dialog 3 is pending and
	 * is saved as a parcelable, so a recreated activity treats the fetch as still open.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info or metadata task; cancelled in onDestroy or when progress dialog 3 is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back null or empty; hasNewBadHtml compares
	 * against it so the same URL is not fetched again right away.
	 */
	volatile String lastBadHtml;
	/**
	 * Looked up from AppInfo once in onCreate and used for the share text when no track text
	 * exists.
	 */
	int defaultStationId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across a permission
	 * request; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Yields "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getAnalyticsEvent() {
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each tick toggles the current-time view between visible and invisible; it is started while
     * paused and stopped by showTimeViews and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// With timeBlinkOn false, the first tick after a start hides the time.
				int timeVisibility = (timeBlinkOn) ?
					View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(timeVisibility);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

    /**
     * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
     * stops or seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
        	if (audioService != null) {
            	if (seekBar != null) {
    				int position = audioService.getCurrentPosition();
    				if (position != -1) {
    					seekBar.setProgress(position);
    					String timeString = TimeFormatter.format(position);
    					setCurrentTime(timeString);
    				} else {
    					seekBar.setProgress(position);
    					setCurrentTime("0:00");
    				}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000L);
    	            }
            	}
        	}
		}
    };

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
	 * getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Scrolls to the saved first row, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible, as in an empty list)
	 * stored as 0; with a playlist it also stores its playback state and current index, and commit
	 * writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (index == -1) {
	    		index = 0;
	    	}
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		editor.putInt("listIndex", index);
		    		if (playlist != null) {
			    		editor.putString("playerState", playlist.playbackState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
			    	editor.commit();
		    	}
	    	}
		}
	}

    /**
     * Cancels any info task, stops the blinking and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    	if (v == null) {
    		return;
    	}
    	int id = v.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
				// Play hands the service this playlist before starting, so pressing play here
				// replaces any other playlist; the track index is the playlist's current index, or
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
	            startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
    		}
    	} else if (id == R.id.pause) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    	} else if (id == R.id.prev) {
			// While this playlist is active the service moves to the previous track; otherwise
			// only the local current index moves and the list is redrawn, with no playback.
			if (isActivePlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
    	} else if (id == R.id.next) {
			// Same split as previous: the service advances when active, else the playlist advances
			// locally with a MANUAL reason.
			if (isActivePlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else { 
					Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
    	} else if (id == R.id.indicator_shuffle) {
    		// Shuffle toggles between the two modes and shows the matching toast.
    		if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
    		RepeatMode mode = getRepeatMode();
    		switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
    	}
    }

	/**
	 * The manager takes the playlist from its static setter, so setCurrentPlaylist must run before
	 * the SAVE request is started.
	 */
	private void savePlaylistToFile() {
	    Intent saveIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.action.SAVE", null, this, Audioplayer_1580872492_4f538ff54a_PlaylistManager.class);
	    saveIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580872492_4f538ff54a_playlist.json");
	    Audioplayer_1580872492_4f538ff54a_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(saveIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private Toast toast = null;

    /**
     * Wires the controls and list, restores saved state, and gets the playlist either by asking
     * the playlist manager to load it or by building it from resource arrays.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1580872492_4f538ff54a_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// View.NO_ID leaves the inflated root with the id from its own layout.
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Each control button sends its clicks to onClick, which dispatches by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only looked up once; the field starts at -1.
		if (defaultStationId == -1) {
			defaultStationId = AppInfo.getStationId(this);
		}
	    boolean restoringTrackInfo;

		// The saved bundle restores the dialog text, title, spinner and expandable flags so a
		// rotation does not refetch anything.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A pending info fetch counts as restoring track info even if dialog 2 was not
				// showing, which turns off the 24-hour expansion below.
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
        
		Intent intent = getIntent();
		// The intent is read only on a fresh start, so recreation does not repeat the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Audioplayer_1580872492_4f538ff54a_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580872492_4f538ff54a_track_types, R.array.Audioplayer_1580872492_4f538ff54a_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean expand = !showingTrackInfo && !restoringTrackInfo;
				// When expanding, maxAgeMillis is 1000 × 60 × 60 × 24 = 86,400,000 ms; while track
				// info is shown or being restored it is 0.
				long maxAgeMillis = expand ? 1000 * 60 * 60 * 24 : 0; // expire after 24 hours
				Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.action.LOAD", null, this, Audioplayer_1580872492_4f538ff54a_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580872492_4f538ff54a_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
				
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays and shown without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audioplayer_1580872492_4f538ff54a/playlist_14";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audioplayer_1580872492_4f538ff54a_track_files, R.array.Audioplayer_1580872492_4f538ff54a_track_titles, R.array.Audioplayer_1580872492_4f538ff54a_track_descriptions, R.array.Audioplayer_1580872492_4f538ff54a_track_types);
				resourceExpander.type = PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// The id is the class name, for example
				// com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.
				// openPlaylistManager sets the same id, and the two should stay the same.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still loading, the flags are computed only on a fresh start;
			// after recreation they come from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580872492_4f538ff54a_track_types, R.array.Audioplayer_1580872492_4f538ff54a_track_files);
			}
			// The manager is already loading the playlist; keep the refresh indicator spinning
			if (Audioplayer_1580872492_4f538ff54a_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	    Display dc = wm.getDefaultDisplay();
	    if (dc != null) { 
	       displayRotation = dc.getRotation();
	    }
		// -1 makes applyToolbarColors take its colors from the toolbar theme.
		applyToolbarColors(-1);
    }

	/**
	 * Creates the adapter on first use or gives it the new playlist, restores the scroll position,
	 * and then runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580872492_4f538ff54a);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this is isStopped() || (isPaused() && !matches): a
				// service paused on this same playlist is left alone, while a stopped one or one
				// paused on another playlist starts the track.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto-play at all, it returns before clearing autoPlayFirst.
				if (!autoPlayFirst) {
					return;
				}
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}				
	}

    /**
     * The stored name defaults to OFF; valueOf throws on any other stored text, and null is
     * returned only when the preferences object is null.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String string = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
	        mode = RepeatMode.valueOf(string);
        }
        return mode;
    }

    /**
     * The unbraced if (mode == null) governs the whole if/else below, so the playlist, the service
     * and finally OFF are consulted only when no saved preference could be read.
     */
    private RepeatMode getRepeatMode() {
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		if (playlist != null) {
			mode = playlist.repeatMode;
		} else {
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

    /**
     * Same as loadSavedRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

	/**
	 * As with getRepeatMode, the saved preference wins and the fallbacks run only on null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else {
			if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Binds both services if needed, registers the three receivers and redraws the controls;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart() { 
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind between this call and onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
		    Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether bindService succeeded, before the connection callback
			// arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created only when null; onStop unregisters it and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // On a first start audioService is still null, so this shows the no_track state until the
        // service connects.
        updateSeekBar();
    }

	@Override
    public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audioplayer_1580872492_4f538ff54a_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
	    
		// Unbinding also covers a bind still in progress; audioService itself stays set until
		// onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again later, and the null seekBar also ends the progressUpdater
		// chain.
		titleView = null;
		seekBar = null;
		
    	stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1580872492_4f538ff54a_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// A titleColor of -1 leaves the control bar background unchanged.
		if (titleColor != -1) {
			swatchColor = titleColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		
		applyToolbarColors(bodyColor);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);
	}
	
	/**
	 * With -1 the text color comes from the toolbar theme when it resolves, else the current
	 * textColor stays; the icon tint comes from the theme's icon color with textColor as fallback.
	 * Transport buttons and times use textColor, shuffle and repeat use iconTint.
	 */
	private void applyToolbarColors(int bodyColor) {
		if (bodyColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				bodyColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
				textColor = bodyColor;
			}
		} else {
			textColor = bodyColor;
		}
		iconTint = textColor;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeAttrs.getIconColor(ThemeAttrs.obtainStyle(this, toolbarTheme), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}
		TextView curTime = (TextView) findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(textColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
	}

    @Override
    public void onPause() {
    	super.onPause();
        // The list position is saved on every pause, so a later restoreListPosition returns to it.
        saveListPosition();
        retainingInstance = false;
    }

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as an always-visible action, keeps refresh only when needRefreshAction is set,
     * and starts a spin requested before the menu existed.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false); 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// handled false passes the item on to super.onOptionsItemSelected.
    	boolean handled;
    	switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			openPlaylistManager();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// The repeat items act only with a playlist; without one the item goes to super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Prefers the service's now-playing text and, for a remote item, its URL; otherwise it
		// uses the playlist's current item; an empty result falls back to the station name.
		case R.id.share: {
			String listeningText = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText = listeningText + " ";
					}
					listeningText = listeningText + currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
			String textToShare = listeningText.length() == 0
					? getString(R.string.listening_to, AppInfo.getStationName(this, defaultStationId)) : listeningText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		// After changing the mode, the shuffle items still leave handled false, so
		// super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
    	return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks the radio entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();
    		if (shuffleMenu != null) {
        		MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
        				? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (modeItem != null) {
					modeItem.setChecked(true);
				}
    		}
    	}

    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		if (repeatMenu != null) {
        		MenuItem modeItem;
        		switch (getRepeatMode()) {
				// An unknown repeat mode falls through to the OFF entry.
				default:
				case OFF:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_all);
					break;
				}
        		if (modeItem != null) {
					modeItem.setChecked(true);
				}
    		}
    	}
        return super.onPrepareOptionsMenu(menu); 
    }	

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress shown while info is fetched; both
     * close actions of dialog 2 clear showingTrackInfo.
     */
    @Override	
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the next
		    // showDialog(3) builds it again and starts a fresh fetch.
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;  
    }

    /**
     * For dialog 2 it fills each section, hiding the heading, rule and text of empty fields; for
     * dialog 3 it starts fetching info for trackInfoItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2/* TRACK_INFO */) {
			// A dialog 2 being restored while showingTrackInfo is false keeps whatever it showed.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView != null) {
		    	TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (titleView != null) {
		    		if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
		    	}

        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.VISIBLE);
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.VISIBLE);
            		}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
            		if (artistHeading != null) {
            			artistHeading.setVisibility(View.GONE);              			
            		}
            		if (artistLine != null) {
            			artistLine.setVisibility(View.GONE);
            		}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.VISIBLE);              			
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.VISIBLE);
            		}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
        		} else {
            		if (albumHeading != null) {
            			albumHeading.setVisibility(View.GONE);              			
            		}
            		if (albumLine != null) {
            			albumLine.setVisibility(View.GONE);
            		}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.VISIBLE);              			
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.VISIBLE);
            		}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
        		} else {
            		if (yearHeading != null) {
            			yearHeading.setVisibility(View.GONE);              			
            		}
            		if (yearLine != null) {
            			yearLine.setVisibility(View.GONE);
            		}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}				

        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.VISIBLE);
            		}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
        		} else {
            		if (shoutcastHeading != null) {
            			shoutcastHeading.setVisibility(View.GONE);
            		}
            		if (shoutcastLine != null) {
            			shoutcastLine.setVisibility(View.GONE);
            		}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
        		}

        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
						        @Override
						        public void run() {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
							});
						}
					}
        		} else {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.GONE);
	        		}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3/* GETTING_TRACK_INFO */) {
			if (trackInfoItem != null) {
				final AudioItem trackItem = trackInfoItem;
	            // For a live stream, metadata is fetched only when its URL is not lastBadHtml; an
	            // empty or null result records the URL so the next request skips the fetch.
	            if (trackItem.source.isLiveStream()) {
	            	if (hasNewBadHtml(trackItem.url)) {
	            		trackInfoItem = trackItem;
	            		StreamMetadataTask.Listener getTrackMetadataListener = new StreamMetadataTask.Listener() {
	            			@Override
	            			public void onMetadata(TrackMetadata metadata) {
	            				if (metadata == null || metadata == TrackMetadata.empty()) {
	            					lastBadHtml = trackItem.url;
	            				}
	            				showTrackInfo(trackItem, metadata);
	            			}
	            		};
	            		StreamMetadataTask task = new StreamMetadataTask(getTrackMetadataListener);
		                trackInfoTask = task;
		                task.execute(new String[]{trackItem.url});
	            	} else {
						// A stream whose metadata was already empty opens the dialog straight away
						// with empty metadata.
						showTrackInfo(trackItem, TrackMetadata.empty());
	            	}
	            } else {
	            	trackInfoItem = trackItem;
	            	// The listener clears the task fields at once and applies the results through
	            	// handler.post, closing dialog 3 and opening dialog 2.
	            	TrackInfoTask.Listener onResourceReadyListener = new TrackInfoTask.Listener() {
	            		@Override
	            		public void onTrackInfo(final String title, final String album, final String artist, final String year) {
	            			trackInfoTask = null;
	            			trackInfoItem = null;
	            			if (handler != null) {
	            				handler.post(new Runnable() {
	            					@Override
	            					public void run() {
	            						removeDialog(3);
	            						// An empty or missing title from the task falls back to
	            						// the playlist item's title.
	            						trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
	            						trackInfoAlbum = album;
	            						trackInfoArtist = artist;
	            						trackInfoYear = year;
	            						trackInfoShoutcast = "";
	            						trackInfoDescription = trackItem.description;
	            						trackInfoScrollY = 0;
	            						showingTrackInfo = true;
	            						showDialog(2);
	            					}
	            				});
	            			}
	            		}
	            	};
	            	// Asset tracks are opened from the playlist's folder when it is set; if openFd
	            	// fails the fetch is dropped and an error dialog is shown instead.
	            	if (trackItem.isAsset()) {
	            		AssetTrackInfoTask loadAssetTask = new AssetTrackInfoTask(onResourceReadyListener);
	            		trackInfoTask = loadAssetTask;
		            	try {
			                String path = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
	                        loadAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
		            	} catch (IOException e) {
		            		e.printStackTrace();
		            		trackInfoTask = null;
		            		trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
					            		AlertDialog dlg = new AlertDialog.Builder(Audioplayer_1580872492_4f538ff54a.this)
					            			.setTitle(R.string.error)
					            			.setMessage(R.string.error_getting_track_info)
					            			.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
					            				@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											})
											.create();
					            		dlg.show();
									}
								});
							}
		            	}
	            	} else {
	            		RemoteTrackInfoTask getTrackInfoTask = new RemoteTrackInfoTask(onResourceReadyListener);
	            		trackInfoTask = getTrackInfoTask;
	            		getTrackInfoTask.execute(new String[]{trackItem.url});
	            	}
	            }
			} else {
				// Dialog 3 with no track to fetch shows an error dialog instead.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
		            		AlertDialog dlg = new AlertDialog.Builder(Audioplayer_1580872492_4f538ff54a.this)
		            			.setTitle(R.string.error)
		            			.setMessage(R.string.cannot_get_track_info)
		            			.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
		            				@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
		            		dlg.show();
						}
					});
				}
			}			
		}
    }
	
    /**
     * True only for a non-null URL that differs from lastBadHtml; for example, with lastBadHtml
     * "u", "u" gives false, "v" gives true, and null gives false.
     */
    private boolean hasNewBadHtml(String trackPageUrl) {
		boolean hasNewBadHtml = false;
		if (trackPageUrl != null) {
			if (!trackPageUrl.equals(lastBadHtml)) {
				hasNewBadHtml = true;
			}
		}
		return hasNewBadHtml;
	}

	/**
	 * Each track menu item carries the track index as its item id and the action as its group id:
	 * 6 track info, 1 to 3 sounds, 4 share, 11 to 19 playback and cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
        	return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) { /* track meta data */
			if (playlist != null) {
				AudioItem itemTrackInfo = playlist.getItem(itemId);
				if (itemTrackInfo != null) {
					trackInfoItem = itemTrackInfo;
					showDialog(3);
				}
			}
			return true;
        }
        switch (groupId) {
		case 1:
			// On Android M and later, writing the system sound needs the write-settings grant
			// first; without it the user is sent to the settings screen.
			if (ringtoneMenuEnabled) {
				if (canWriteSystemSettings()) {
					setSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSystemSettings()) {
					setSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSystemSettings()) {
					setSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		case 4: /* share track */
			if (!shareMenuEnabled) {
				break;
			}
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String textToShare = buildListeningText(audioItem);
					if (textToShare.length() == 0) {
						textToShare = getString(R.string.listening_to, AppInfo.getStationName(this, defaultStationId));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				} else {
					Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;

		// Download then play: the play intent carries the track index, playlist id, manager prefix
		// and a pending load intent, so the service can reload this playlist when the download
		// finishes.
		case 11:
			if (playlist != null) {
				AudioItem modPlaylistItem = playlist.getItem(itemId);
				if (modPlaylistItem != null && modPlaylistItem.isDownloadable() && !modPlaylistItem.source.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from matching, and so
					// replacing, an earlier one, since PendingIntent matching ignores extras.
					int code = IdGenerator.next();
					Playlist modPlaylist = playlist;
					String title = modPlaylistItem.title;
		            Intent playIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
		            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
		            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
		            if (modPlaylist != null) {
		    			playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", modPlaylist.playlistId);
		    		}
		    		playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580872492_4f538ff54a_PlaylistManager.getActionPrefix());
		            if (title != null && !title.isEmpty()) {
	    				playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
	    			}
		            
		            Intent loadIntent = Audioplayer_1580872492_4f538ff54a_PlaylistManager.createLoadIntent(this, "Audioplayer_1580872492_4f538ff54a_playlist.json");
		    		playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		    		
		            PendingIntent myPendingIntent = PendingIntent.getService(this, code, playIntent, 0);
				    if (myPendingIntent != null) {
				    	// A bound cache service queues the download directly; otherwise the cache
				    	// service is started with a DOWNLOAD intent carrying the same pending play
				    	// intent.
				    	if (cacheService != null) {
				    		cacheService.enqueueDownload(modPlaylistItem.url, false, true, myPendingIntent);
				        } else {
					        Intent intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", modPlaylistItem.url);
					        intent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
					        intent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", myPendingIntent);
					        startService(intent);
				        }
				    	getAnalyticsEvent();
				    	getActivityTitleForAnalytics();
				    } else {
				    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download only, with autoplay false, for downloadable items that are not live
			// streams.
			if (playlist != null) {
				AudioItem modPlaylistItem = playlist.getItem(itemId);
				if (modPlaylistItem != null && modPlaylistItem.isDownloadable() && !modPlaylistItem.source.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", modPlaylistItem.url);
						intent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadFile(modPlaylistItem.url);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the item is ignored.
			if (playlist != null && cacheService != null) {
				AudioItem modPlaylistItem = playlist.getItem(itemId);
				if (modPlaylistItem != null) {
					cacheService.cancelDownload(modPlaylistItem.url);
				}
			}
			break;

		case 14: // play
		case 15: // double-click
			playTrack(itemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case 16: // pause
			// Pause and stop act only when this playlist is the service's and the index is
			// playable.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setPlayOnStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setPlayOnStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		
		case 18: // skip back to beginning
			// For the active playlist it seeks to 0 and clears the saved progress; for any other
			// playlist it only clears the saved progress, and either way the list is redrawn.
			if (audioService != null && playlist != null) {
				boolean redraw = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
					}
					redraw = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
					redraw = true;
				}
				if (redraw) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // cache delete
			if (playlist != null) {
				AudioItem modPlaylistItem = playlist.getItem(itemId);
				if (modPlaylistItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", modPlaylistItem.url);
						startService(intent);
					} else {
						cacheService.deleteCache(modPlaylistItem.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

        return true;
    }

	/**
	 * Setting a sound needs WRITE_EXTERNAL_STORAGE; the type doubles as the permission request
	 * code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and
	 * alarm.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining clears the pending request, as does cancelling the
								// dialog.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1580872492_4f538ff54a.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
	        }

	        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	       			type);
	        return;
	    }
		// With the permission already held, the sound is set at once and the pending fields are
		// cleared.
		switch (type) {
		case 1:
			setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refuses without mounted external storage, without a playlist or valid index, for a live
	 * stream, and for a ringtone on a device with no telephony; otherwise the work goes to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String message = getSoundTypeName(type);
						message = getString(R.string.unable_to_set_live_stream, message);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
			        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
			        }
			        Intent intent = new Intent(this, SetRingtoneService.class);
			    	intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", audioItem);
			    	intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    	intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audioplayer_1580872492_4f538ff54a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getSoundTypeName(type);
			message = getString(R.string.unable_to_set_no_external_storage, message);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult resumes the request from the pending fields.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
						startActivityForResult(intent, 50);
						break;
					
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSystemSettings() {
		boolean can;
		// Below Android M the write-settings grant is not checked at run time, so this returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        can = Settings.System.canWrite(this);
	    } else {
	        can = true;
	    }
		return can;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Returning from the settings screen re-enters setSoundWithPermission, which may still ask
        // for storage permission.
        case 50:
        	if (canWriteSystemSettings()) {
        		if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
        			setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        		}
        	} else {
        		permissionRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
            break;
            
        default:
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission; a denial does nothing, and the pending
		// fields are cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws.
	 */
	private String getSoundTypeName(int type) {
		int resource;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resource);
	}

	/**
	 * For title "T", artist "A", no album and year "Y" it builds "T (A, Y)"; a remote item appends
	 * its URL, an item with no title uses just its URL, and an empty result is returned as ""
	 * without the listening_to wrapper.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String audioTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				audioTitle = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					audioTitle += " (";
					if (hasArtist) {
						audioTitle += artist;
						if (hasAlbum) {
							audioTitle += ", " + album;
						}
						if (hasYear) {
							audioTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							audioTitle += album;
							if (hasYear) {
								audioTitle += ", " + year;
							}
						} else if (hasYear) {
							audioTitle += year;
						}
					}
					audioTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}
					audioTitle += audioItem.url;
				}
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					audioTitle = audioItem.url;
				}
			}
		}
		if (audioTitle.length() == 0) {
			return audioTitle;
		}
		return getString(R.string.listening_to, audioTitle);
	}

	/**
	 * True only when both exist and the playlists match; most screen updates are gated on it.
	 */
	private boolean isActivePlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The view is looked up lazily and cached; a missing view is skipped.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text still gets saved with
	 * the state.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears the task fields at once, then on the handler closes dialog 3 and fills dialog 2 from
	 * the metadata or from the item alone.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String description = trackMetadata.getDescription();
						// Stream metadata adds its description to the title after a blank line.
						if (description.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + description;
						} else {
							trackInfoTitle = audioItem.title;
						}
		    			
						// A non-zero status reads as online; the listener counts and bitrate
						// become four more lines below it.
						String status = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.totalListeners));
						String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners));
						String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners));
						String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
		    			
						trackInfoShoutcast = status + lineSeparator
						    + currentListeners + lineSeparator
							+ peakListeners + lineSeparator
						    + maxListeners + lineSeparator
							+ bitrate;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewBadHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and playback
	 * state when the service's playlist matches it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.update();
				// isEqualTo is checked against the playlist field, which both receivers have
				// already set to newPlaylist.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					// A service playlist that neither equals nor matches the new one is left
					// untouched and the method returns.
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// looked up in the new playlist first as an item and then by URL; -1 leaves
					// the new index unchanged.
					if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty.
	 */
	private boolean fileExistsInCache(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * One Toast is reused, so quick repeated taps change its text instead of queuing new toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);		
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shuffles this playlist and, separately, the service's playlist unless the two are the same,
	 * then saves the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.isSameAs(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, then saves it under REPEAT_MODE, which
	 * getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The manager expands the playlist from the four resource arrays, reads the empty playlist
	 * from its static setter for name, id and modes, and saves the result because
	 * SAVE_AFTER_EXPANDING is set.
	 */
	private void openPlaylistManager() {
        Intent playlistManagerIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580872492_4f538ff54a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580872492_4f538ff54a_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audioplayer_1580872492_4f538ff54a/playlist_14";
		playlistExpander.type = PlaylistType.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		// The same id as the one onCreate sets on the resource-built playlist.
		playlistExpander.id = getClass().getName();
		Audioplayer_1580872492_4f538ff54a_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580872492_4f538ff54a_track_files);
        playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580872492_4f538ff54a_track_titles);
        playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580872492_4f538ff54a_track_descriptions);
        playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580872492_4f538ff54a_track_types);
        playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580872492_4f538ff54a_playlist.json");
		playlistManagerIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Looks the seek bar up again each call; for the active playlist it shows duration, position
	 * and total time and starts progress updates, otherwise it resets every control to the
	 * no_track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isActivePlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when it is still missing or shows no_track, so
					// an error message in it is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText()); // Ensure the title is set when returning to the activity
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(0);			
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String totalTime;
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; a user drag always updates the time text,
				// but seeks only while this playlist is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isActivePlaylist()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTime(timeString);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeViews();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTime.
	 */
	private void showTimeViews() {
		if (blinkTimer != null && currentTimeView != null) {
	        blinkTimer.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and this playlist
	 * is active.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean enableCondition = playing && isActivePlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enableCondition) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enableCondition) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE tints the icon with textColor and SEQUENTIAL with iconTint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = iconTint;
			break;

		case SHUFFLE:
			color = textColor;
			break;

		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with a textColor tint,
	 * OFF with iconTint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat); 
		if (repeatView == null) {
			return;
		}
		int color;
		switch (repeatMode) {
		case OFF:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = iconTint;
			break;

		case ONE_TRACK:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = textColor;
			break;

		case ALL_TRACKS:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
			color = textColor;
			break;

		default:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Selects the track, reads it through the adapter and sends PLAY with its index; without the
	 * service bound it binds with the same intent and returns, leaving onServiceConnected to
	 * update the seek bar.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", trackIndex);
            startService(intent);
			
			titleView = null; // Ensure we do not show the old title
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track index goes in as the item id and the action as the group id, which
	 * onContextItemSelected reads back; track info is added only for an existing item and the
	 * ringtone entry only with telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
}

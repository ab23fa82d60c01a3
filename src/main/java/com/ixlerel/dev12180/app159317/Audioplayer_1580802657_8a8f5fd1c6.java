/*
 * Runs one audio player screen: a RecyclerView of playlist rows, play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar and a now-playing title, plus a per-row context
 * menu for track info, ringtones, sharing and cache actions. onCreate either builds the playlist
 * from resource arrays or asks the playlist manager service to load it. onStart binds AudioService
 * and AudioCacheService and registers local broadcast receivers. Once connected, the playlist is
 * handed to AudioService, and its broadcasts drive the controls. Shuffle and repeat modes are kept
 * in shared preferences. onStop saves the playlist, unbinds both services and unregisters the
 * receivers.
 */
package com.ixlerel.dev12180.app159317;

import android.Manifest;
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as row-click and row-context-menu listener
 * for PlaylistAdapter. Most fields are filled lazily and are null until the matching view lookup
 * or service connection has happened, so nearly every method checks for null before use.
 */
public class Audioplayer_1580802657_8a8f5fd1c6 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means the app name resource is not yet looked up; onCreate resolves it once, and the
	 * share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Holds the chosen sound action (1 ringtone, 2 notification, 3 alarm) while a permission
	 * prompt is open; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the row the sound action applies to, not a RingtoneManager
	 * type; -1 means nothing is pending, and every permission path resets it together with
	 * pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * URL of the last live stream whose remote info fetch failed; isNewBadHtml compares against it
	 * so dialog 3 does not fetch again for the same stream, and it survives recreation through the
	 * saved state.
	 */
	private volatile String lastBadHtml;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
	 * the instance state and compared with the no_track string to decide whether a real title is
	 * showing.
	 */
	private String statusText;
	/**
	 * Scroll offset of the description area in the track info dialog, captured in
	 * onSaveInstanceState and reapplied after the dialog's layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the sections of dialog 2 in onPrepareDialog; an empty or null
	 * value hides that section, and all are saved and restored so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Item whose info dialog 3 is fetching; it is parcelled into the saved state so a recreated
	 * screen knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask metadataTask;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private Toast toast = null;
	private SeekBar seekBar;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Placeholder tint until applyToolbarTheme, called at the end of onCreate, replaces both
	 * colors from the theme or toolbar palette.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean retainingConfig;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it and the value is saved across recreation.
	 */
	private boolean refreshProgressRunning;
	/**
	 * serviceBound is set only in onServiceConnected; serviceBinding is set before each
	 * bindService call so onStart does not bind twice while a connection is still on its way.
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	/**
	 * True when the resource track list holds items that the playlist manager must expand; it
	 * chooses between building the playlist locally and loading it through the service, and gates
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * When set, the next service connection or playlist refresh starts track 0 and then clears it;
	 * autoPlayTrack takes priority over it.
	 */
	private boolean needsPlaylistLoad;
	/**
	 * True while the track info dialog is up; both dismiss paths of dialog 2 clear it.
	 */
	boolean showingTrackInfo;
	private boolean textBlinkOn = false;
	private CacheLoader cacheLoader;
	private int toolbarColor;
	/**
	 * Created while the activity object is built, so it posts to the main thread's looper; task
	 * callbacks use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible and toggles
	 * textBlinkOn, so the time blinks while playback is paused; startBlinking stops it and forces
	 * the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
	});
	/**
	 * Screen rotation read in onCreate; -1 until a display is found.
	 */
	private int lastRotation = -1;
	/**
	 * Track to start once the service is reachable, read from the launching intent's
	 * "AutoPlayTrack" extra; -1 means none and it is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService; both onStart and playTrack bind with it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; get() is read once here, and
			// each later step checks audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before any playlist is handed over, so it first shows whatever
			// the service is already playing.
			refreshPlayerUi();
			if (audioService != null) {
				// Resumes blinking when the service is paused on this screen's playlist, matching
				// the Paused branch of the state broadcast.
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist audioPlaylist = audioService.getPlaylist();
					// The service has nothing to play: it gets this screen's playlist, starting
					// from index 0 with the playback flag off.
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlaybackFlag(false);
					} else if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setPlaybackFlag(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}

					// A requested auto-play track wins over needsPlaylistLoad; each request is
					// consumed once, so a later reconnect does not replay it.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						needsPlaylistLoad = false;
					} else if (needsPlaylistLoad) {
						playTrack(0);
						needsPlaylistLoad = false;
					}
				}
			}

			// Icons are redrawn after connecting because getShuffleMode and getRepeatMode can fall
			// back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Polls the service once a second while it plays: the bar and label take the position, or 0:00
	 * when the position is -1. It reschedules itself only while isPlaying is true, so pausing ends
	 * the loop and refreshPlayerUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						final String posDisplay = TimeFormatter.format(currentPosition);
						setCurrentTime(posDisplay);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted on the seek bar view with a 1000 ms delay; onStop nulls seekBar,
						// after which a pending run skips all of its work.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Connection to AudioCacheService; onStart binds it and sets cacheServiceBound from the result
	 * of bindService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// On each connect the service is given "audio_cache.dat" as its current cache and then
			// the per-screen cache file name, in that order.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audioplayer_1580802657_8a8f5fd1c6_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheLoader is dropped together with the bound flag when the cache service goes
			// away.
			cacheLoader = null;
		}
	};

	/**
	 * Receives AudioService broadcasts through LocalBroadcastManager; every action is ignored
	 * unless the service is playing this screen's playlist, so another screen's playback does not
	 * change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, since valueOf
				// throws for any other text.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing: the title comes from the service, the pause button shows, blinking
				// stops and position resets to 0:00 before the new track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseVisibility(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped: the bar is cleared and the play button shown; the title is blanked only
				// when it held a real title, so a no_track text stays.
				case Stopped:
					clearSeekBar();
					updatePlayPauseVisibility(false);
					startBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing: a full refresh picks up the new duration and position and restarts
					// the once-a-second progress polling.
					refreshPlayerUi();
					updatePlayPauseVisibility(true);
					startBlinking();
					break;
				case Paused:
					// Paused: the play button shows and the time label starts blinking.
					updatePlayPauseVisibility(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the adapter can mark the current
				// track's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the SEEK_POSITION extra, 0 when absent, and moves
					// both the bar and the time label.
					final int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no_track string. Non-empty text is blanked when
				// the service is stopped and a real title is showing; for example, with the
				// service Stopped and the title "Song A", a broadcast of "Song B" leaves the title
				// empty.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager service's broadcasts: a loaded or expanded playlist replaces
	 * this screen's playlist, a failed load starts an expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares against the old
				// playlist: true when the service has no playlist or holds one equal to the old
				// one.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so the received playlist takes the user's saved
				// modes rather than those stored with it.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands its result through a static holder; a null result leaves the
				// current playlist and UI as they were.
				final Playlist playlistReceived = Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.getCurrentPlaylist();
				if (playlistReceived != null) {
					playlist = playlistReceived;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current track and state onto the new playlist and hands
					// it over before the list and icons are redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a loaded playlist is written back here; the expand request in
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded case, but without saving or a player UI refresh.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist playlistReceived = Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.getCurrentPlaylist();
				if (playlistReceived != null) {
					playlist = playlistReceived;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist was received, so the refresh animation always
				// ends when an expansion finishes.
				stopRefreshProgress();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
				// effect, which is ending the refresh animation.
				final String status = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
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
	 * Walks the playlist off the main thread and brings each cached item's record in line with the
	 * files on disk and with the service's playback state; it returns a Boolean telling whether
	 * any record changed. The activity field must be set before execute, since doInBackground
	 * reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1580802657_8a8f5fd1c6 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasUpdates = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCachedFile;
				boolean autoDownload;
				final int size;
				int i;
				String url;
				CacheItem cacheItem;
				CacheItem.State lastState;
				// Both cache preferences are read once per pass, not once per item.
				isCachedFile = CachePreferences.keepCachedFiles();
				autoDownload = CachePreferences.autoDownload();
				if (activity.audioService != null) {
					// When the service plays a different playlist, AudioItem.empty() stands in for
					// the current item so no row counts as the source item.
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					size = activity.playlist.size();
					i = 0;
					while (i < size) {
						// Checked before every item so a cancel from onStop ends the pass at the
						// next item.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem2 = activity.playlist.getItem(i);
						if (audioItem2 != null) {
							url = audioItem2.url;
							final boolean hasSourceItem = audioItem2.isSameAs(audioItem);
							if (activity.cacheService.isCached(url)) {
								cacheItem = activity.cacheService.getCacheItem(url);
								// A kept item loses its keep flag when keeping is turned off or
								// its file no longer exists on the resolved path.
								if (cacheItem.keepCached) {
									if (!(isCachedFile && activity.isCachedFile(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(url, false);
										hasUpdates = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean isFile = isCachedFile && activity.isCachedFile(cacheItem.filePath);
									if (isFile) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
									}
									hasUpdates = true;
								}
								lastState = cacheItem.state;
								// With auto download on, queued items start downloading when
								// downloadable and not live; otherwise an item marked PLAYING or
								// STREAMING that is not the service's current item is set to
								// STOPPED.
								if (autoDownload && lastState == CacheItem.State.QUEUED) {
									if (audioItem2.isDownloadable() && !audioItem2.source.isLive()) {
										activity.cacheService.downloadFile(audioItem2.url);
									}
								} else if ((lastState == CacheItem.State.PLAYING || lastState == CacheItem.State.STREAMING) && (!(samePlaylist && hasSourceItem))) {
									activity.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
									hasUpdates = true;
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
							// service leaves the record as it is.
							if (samePlaylist && hasSourceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.State.PLAYING);
									}
									hasUpdates = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
									hasUpdates = true;
								}
							}
						}
						++i;
					}
				} else {
					size = activity.playlist.size();
					i = 0;
					while (i < size) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.url;
							if (activity.cacheService.isCached(url)) {
								cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.keepCached) {
									if (!(isCachedFile && activity.isCachedFile(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(url, false);
										hasUpdates = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean isFile = isCachedFile && activity.isCachedFile(cacheItem.filePath);
									if (isFile) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
									}
									hasUpdates = true;
								}
							}
						}
						++i;
					}
				}
			}
			return hasUpdates;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean hasUpdates = (Boolean) result;
			if (!isCancelled()) {
				if (hasUpdates && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as the -1 RecyclerView reports for a row that is no longer laid
		// out, are ignored.
		if (position >= 0) {
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String buildEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580802657_8a8f5fd1c6_activity_title);

		// NO_ID as inflated id lets the inflated layout keep its own id, which
		// onToolbarSwatchReady later uses to find the controls.
		final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
        // Buttons are cached once; each listener is attached only when the layout contains that
        // control, so layouts without some controls still work.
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
		
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row content changes do not resize the list, so the RecyclerView can skip re-measuring
		// itself.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

		// inState becomes true when the info dialog was showing or an info fetch was pending, and
		// it forces a playlist load with no age allowance.
		boolean inState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			inState = showingTrackInfo;
			// Keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				inState = true;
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
			    // A restored status text goes straight back into the title view so it does not
			    // flash no_track.
			    setTrackTitle(statusText);
			}
			refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so rotating the screen does not
		// restart the chosen track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsPlaylistLoad = false;
		// When the manager is not already loading for this screen, the playlist is either built
		// here or a load is requested; otherwise this instance waits for the broadcast of the load
		// already under way.
		if (!Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasResourceItems(this, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_types, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_files);
			if (!playlistExpandable) {
				final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				// Storage key and id match those in expandPlaylist, so a built playlist and an
				// expanded one are stored under the same key with the same id.
				playlistBuilder.storageKey = "Audioplayer_1580802657_8a8f5fd1c6/playlist_12";
				final Playlist.Builder resourceBuilder = playlistBuilder.withResources(this, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_files, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_titles, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_descriptions, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_types);
				resourceBuilder.type = Playlist.Type.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshPlaylistView();
			} else {
				needRefreshAction = true;
				// The load may use a stored playlist up to one day old (1000 × 60 × 60 × 24 =
				// 86,400,000 ms); the age passed becomes 0 when track info was showing or being
				// fetched.
				long ttl = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || inState) {
					ttl = 0;
				}
				final Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.action.LOAD", null, this, Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580802657_8a8f5fd1c6_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
				startService(loadIntent);
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load both flags are derived from the resources; after
				// recreation they come from the saved bundle instead.
				needRefreshAction = playlistExpandable = Playlist.hasResourceItems(this, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_types, R.array.Audioplayer_1580802657_8a8f5fd1c6_track_files);
			}
			if (Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.isExpanding(this)) {
				// The animation is only recorded as wanted here, because the refresh menu item
				// does not exist yet; onCreateOptionsMenu starts it.
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the control colors from the toolbar theme, since no
        // palette color is known yet.
        applyToolbarTheme(-1);
	}

	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so a recreated screen does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the task and discards the dialog, so the next
					// showDialog(3) builds a new one and starts a new fetch.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
        default:
            dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
    		MenuItem mi = menu.findItem(R.id.share);
    		if (mi != null) {
    			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (mi != null) {
    				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				mi.setIcon(R.drawable.ic_share_black_24dp);
        		}
    		}
		} else {
    		menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadInto(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
		Intent intent;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
			break;
		
		case R.id.refresh:
			saveListState();
			// Saves the scroll position first, then rebuilds the playlist from the resource arrays
			// through the manager service.
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
            processed = true;
			break;
			
		case R.id.share: {
			// Share text comes from the service's title plus the current URL, else from the
			// playlist's current item, else from the app name. For example, title "Song" with URL
			// "u" gives the listening_to text for "Song" followed by " u".
			String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                final String tt = audioService.getTrackTitle();
                if (tt != null && tt.length() > 0 && !tt.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, tt);
                }
                final AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrent());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
            }
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
            processed = true;
			break;
		}

		case R.id.repeat_mode_all:
			// Repeat choices need a playlist; without one they pass to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
			break;

    	case R.id.stop:
			if (audioService != null) {
				// The stop intent goes to whatever service class audioService is, with its own
				// stop action.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
            processed = true;
			break;

		default:
			break;
		}
		if (processed) {
		    return true;
		}
        return super.onOptionsItemSelected(menuItem);
    }
	
	@Override
	public void onPause() {
		super.onPause();

		// Scroll position, playback state and current index are stored each time the screen leaves
		// the foreground.
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View v;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				v = trackInfoView.findViewById(R.id.artist_heading);
				final View av = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (av != null) {
						av.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (av != null) {
						av.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				final View iv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (iv != null) {
						iv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (iv != null) {
						iv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				final View iv2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (iv2 != null) {
						iv2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (iv2 != null) {
						iv2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View iv3 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (iv3 != null) {
						iv3.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (iv3 != null) {
						iv3.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				v = trackInfoView.findViewById(R.id.description_heading);
				final View iv4 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (iv4 != null) {
						iv4.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out;
						// scrolling before layout has no content to move.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (iv4 != null) {
						iv4.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		
		case 3: {
			// Live streams query the stream for details unless this URL failed last time, in which
			// case empty details show at once. Other items read tags from a bundled asset or from
			// the remote URL. Each failure shows an error toast.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isNewBadHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						final TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
							@Override
							public final void onComplete(boolean successful, Object... data) {
								if (successful) {
									showTrackInfo(audioItem, (TrackMetadata) data[0]);
								} else {
									// The failed URL is remembered so reopening info for the same
									// stream skips the fetch; empty details are still shown.
									lastBadHtml = audioItem.url;
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							}
						};
						RemoteInfoTask2 remoteInfoTask2 = new RemoteInfoTask2(taskCompleteListener);
						metadataTask = remoteInfoTask2;
						remoteInfoTask2.execute(audioItem.url);
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
		    		final TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
						@Override
						public void onComplete(boolean result, Object... data) {
							if (result) {
								final TrackMetadata trackMetadata = (TrackMetadata) data[0];
								showTrackInfo(audioItem, trackMetadata);
							}
							else if (handler != null) {
								// The dialog is removed and the toast shown through the
								// main-thread handler rather than on the thread that delivered the
								// callback.
								handler.post(new Runnable() {
									@Override
									public final void run() {
									    removeDialog(3);
										final Toast toast = Toast.makeText(Audioplayer_1580802657_8a8f5fd1c6.this, R.string.error_no_audio_info, Toast.LENGTH_LONG);
										if (toast != null) {
											toast.show();
										}
									}
								});
							}
						}
					};
					
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(taskCompleteListener);
						metadataTask = assetInfoTask;
						try {
							final String assetPath = audioItem.url;
							final String assetFolder = playlist != null ? playlist.folder : null;
							final String shortPath;
							// Asset paths are relative to the playlist's folder; for example
							// folder "music" and URL "a.mp3" open "music/a.mp3", while a null or
							// empty folder opens "a.mp3" as it is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								shortPath = assetFolder + "/" + assetPath;
							} else {
								shortPath = assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(shortPath);
							assetInfoTask.execute(assetFileDescriptor);
						}
			    		catch(IOException e) {
				    		// When the asset cannot be opened, the pending state is cleared before
				    		// the error toast, so no task result arrives afterwards.
				    		e.printStackTrace();
				    		metadataTask = null;
				    		pendingTrackItem = null;
				    		if (handler != null) {
					    		handler.post(new Runnable() {
									@Override
									public final void run() {
									    removeDialog(3);
						    			final Toast toast = Toast.makeText(Audioplayer_1580802657_8a8f5fd1c6.this, R.string.error_no_audio_info, Toast.LENGTH_LONG);
						    			if (toast != null) {
						    				toast.show();
						    			}
									}
								});
				    		}
			    		}
					}
					else {
			    		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCompleteListener);
			    		metadataTask = remoteInfoTask;
			    		remoteInfoTask.execute(audioItem.url);
					}
				}
			}
			else if (handler != null) {
				// No item to query: the progress dialog is removed and a no-track-info toast is
				// shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
					    removeDialog(3);
		    			final Toast toast = Toast.makeText(Audioplayer_1580802657_8a8f5fd1c6.this, R.string.error_no_track_info, Toast.LENGTH_LONG);
		    			if (toast != null) {
		    				toast.show();
		    			}
					}
				});
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			final SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			final SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int submenuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					submenuItemId = R.id.repeat_mode_single;
					break;
						
				case ALL_TRACKS:
					submenuItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				mi = subMenu.findItem(submenuItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Ads are refreshed on return only for screens whose playlist can be expanded.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    public void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		case 6:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 1:
			// Sound actions check the system write-settings permission first (API 23+) and ask for
			// it if needed; setSoundWithPermission then handles storage permission.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
			
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
			
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
			
		case 4:
			if (shareEnabled) {
				Intent share = null;
				// Uses the same now-playing text as the toolbar share, falling back to the app
				// name when the item has no title or URL.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String audioTitle = buildNowPlayingText(audioItem);
						if (audioTitle.length() == 0) {
							audioTitle = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, audioTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;

		case 11:
			// Downloads the item and plays it when done: the play intent, with a playlist-load
			// intent nested inside it, is wrapped in a PendingIntent and handed to the cache
			// service. Live and non-downloadable items are skipped.
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					// Each PendingIntent gets its own code from RequestCodes.next() so the two do
					// not replace each other.
					final int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
					}
					final Intent loadIntent = Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.createLoadIntent(this, "Audioplayer_1580802657_8a8f5fd1c6_playlist.json");
					playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (cacheService != null) {
							// With the cache service bound it is called directly; otherwise an
							// explicit DOWNLOAD intent with the same URL and autoplay intent
							// starts the service.
							cacheService.download(audioItem.url, false, true, autoplayIntent);
						} else {
							final Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case 12:
			// Plain download without autoplay, through the bound service or a DOWNLOAD intent when
			// it is not bound.
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
			    		cacheService.downloadFile(audioItem.url);
					}
				}
			}
			break;
			
		case 13:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
	    		AudioItem audioItem = playlist.getItem(itemId);
	    		if (audioItem != null) {
	        		cacheService.cancelDownload(audioItem.url);
	    		}
	    	}
	    	break;

		case 14:
		case 15:
			playTrack(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop only act when the row is the service's current track in this screen's
			// playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlaybackFlag(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlaybackFlag(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
			
		case 18: {
			// Rewinds the item to 0: the current track is also seeked to 0 in the service, and any
			// other item only has its stored cache progress reset. Rows redraw only when something
			// changed.
			if (audioService != null && playlist != null) {
				boolean hasChanged = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlaybackFlag(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					}
					hasChanged = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					hasChanged = true;
				}
				if (hasChanged) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
	    	
		case 19:
			// Deletes the item's cached file, through the bound service or a DELETE intent when it
			// is not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
					else {
			    		cacheService.deleteCache(audioItem.url);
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
	 * The playlist is published through the manager's static holder before the SAVE intent starts,
	 * so the service finds it when it handles the intent.
	 */
	void savePlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.action.SAVE", null, this, Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580802657_8a8f5fd1c6_playlist.json");
		Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
	
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Pause shows only when playing is true and the service plays this screen's playlist; for
     * example, a call with true while another playlist plays still shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
       boolean playingCurrentPlaylist = false;
       if (playing && isPlayingCurrentPlaylist()) {
           playingCurrentPlaylist = true;
       }
       if (playButton == null) {
           playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton != null) {
           if (playingCurrentPlaylist) {
               playButton.setVisibility(View.GONE);
           } else {
               playButton.setVisibility(View.VISIBLE);
           }
       }
       if (pauseButton == null) {
           pauseButton = (ImageButton)findViewById(R.id.pause);
       }
       if (pauseButton != null) {
           if (playingCurrentPlaylist) {
               pauseButton.setVisibility(View.VISIBLE);
           } else {
               pauseButton.setVisibility(View.GONE);
           }
       }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onToolbarSwatchReady(final int fallbackColor, final int actuallyColor) {
		if (fallbackColor != -1) {
			toolbarColor = fallbackColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(actuallyColor);
	}

	private void startBlinking() {
		// Stops the blinker and leaves the time label visible, so it does not stay hidden
		// mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the active tint; the SRC_IN tint at the end replaces
	 * any earlier color filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch(repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
					
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				final int primaryColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(primaryColor);
				color = activeColor;
				break;
				
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageBtn != null) {
			int color;
			switch(shuffleMode) {
			case SEQUENTIAL:
				imageBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
					
			case SHUFFLE:
				color = activeColor;
				break;
				
			default:
				imageBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * -1 means the active color comes from the toolbar theme's contrast color; any other value is
	 * used as it is. The inactive color is derived from the active one through the theme, and the
	 * toggle icons start with the inactive tint while every other control takes the active one.
	 */
	private void applyToolbarTheme(final int actuallyColor) {
		if (actuallyColor == -1) {
			final int themeStyle = ThemeAttributes.getThemeStyle(this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				activeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getThemedContext(this, themeStyle));
			}
		} else {
			activeColor = actuallyColor;
		}
		inactiveColor = activeColor;
		final int themeStyle = ThemeAttributes.getThemeStyle(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			inactiveColor = ThemeAttributes.resolveThemeColor(ThemeAttributes.getThemedContext(this, themeStyle), activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * With the menu item present the action view is expanded and nothing stays pending; otherwise
	 * the flag records the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressRunning = false;
		} else {
			refreshProgressRunning = true;
		}
	}
	
	/**
	 * Always clears the pending flag, so a collapse with no menu item also cancels a deferred
	 * start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressRunning = false;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and telephony for ringtones; the first failure shows a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int selectedItemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(selectedItemIndex) ? playlist.getItem(selectedItemIndex) : null;
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (audioItem.source.isLive()) {
					final String errMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					startService(setRingtoneIntent);
		        }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
		else {
			final String errMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
					
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
						
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
		// means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending action and row, then asks for confirmation; OK opens the system
	 * write-settings screen with request code 50, which onActivityResult handles, and cancel or
	 * dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app.
					permissionIntent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
					startActivityForResult(permissionIntent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Without storage permission it either shows a rationale dialog first or requests at once,
	 * using the action number 1 to 3 as request code so onRequestPermissionsResult can tell which
	 * sound to set. With permission it sets the sound now and clears the pending pair.
	 */
	private void setSoundWithPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audioplayer_1580802657_8a8f5fd1c6.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1: 
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
					
			case 2: 
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: 
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallback, DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonCallback)
				.setNegativeButton(android.R.string.cancel, buttonCallback)
				.setOnCancelListener(cancelCallback)
				.create().show();
	}

	/**
	 * Publishes an empty automatic playlist with this screen's key, id and saved modes, then asks
	 * the manager to fill it from the four resource arrays and save the result; the refresh
	 * animation runs until an EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.class);
	
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.storageKey = "Audioplayer_1580802657_8a8f5fd1c6/playlist_12";
		playlistBuilder.type = Playlist.Type.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.setCurrentPlaylist(playlist);
        
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580802657_8a8f5fd1c6_track_files);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580802657_8a8f5fd1c6_track_titles);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580802657_8a8f5fd1c6_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580802657_8a8f5fd1c6_track_types);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580802657_8a8f5fd1c6_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	private boolean isCachedFile(final String file) {
		// False without a bound cache service or with a null or empty path; otherwise the service
		// resolves the path and the file must exist.
		return cacheService != null && file != null && file.length() > 0
				&& new File(cacheService.resolvePath(file)).exists();
	}

	// Hands the loaded playlist to the service, keeping the current track when it is the same playlist.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this screen's own playlist object, the index
				// carry-over is skipped and only the state is copied.
				if (!servicePlaylist.isSameObject(playlist)) {
					// A service playlist that differs from the new one stops here, and the service
					// keeps it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when that slot still holds the service's
					// current item; otherwise the item is looked up in the new playlist by item,
					// then by URL. For example, if it is found at 4, the new playlist's index
					// becomes 4; -1 leaves the index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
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
				// The new playlist takes the service's playback state so rows draw the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service is
     * not playing this playlist, the bar is disabled and the labels reset. Otherwise duration,
     * position and title are loaded, polling restarts while playing, and user drags seek the
     * service.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when no real title is showing, so a broadcast
                // now-playing text is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    final String posDisplay = TimeFormatter.format(currentPosition);
                    setCurrentTime(posDisplay);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                String durDisplay = "0:00";
                // A duration of -1 shows as 0:00.
                if (duration != -1) {
                    durDisplay = TimeFormatter.format(duration);
                }
                setTotalTime(durDisplay);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag updates the label even when another playlist plays, but seeks only
                    // when the service plays this one.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        final String posDisplay = TimeFormatter.format(progress);
                        setCurrentTime(posDisplay);
                    }
                }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {

        case R.id.play:
            // Play hands this screen's playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
            
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
            
        case R.id.prev:
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local current index moves and the rows redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);

            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
            
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
            
        case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
            
        case R.id.indicator_repeat:
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
                
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            return;
        }
    }
    
	/**
	 * Creates the adapter on first use and rebinds it afterwards, then restores the scroll
	 * position. With a connected service a pending auto-play or first-track request runs only when
	 * the service is ready or is paused on another playlist; the early return leaves
	 * needsPlaylistLoad set.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580802657_8a8f5fd1c6));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                final boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isReady() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
			} else if (needsPlaylistLoad) {
                final boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isReady() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
			} else {
				return;
            }
			needsPlaylistLoad = false;
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist equals this
	 * one.
	 */
	private boolean isPlayingCurrentPlaylist() {
	    return audioService != null && 
	            playlist != null && 
	            playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Sets the playlist's index, takes the item from the adapter and, with a service present,
	 * hands over the playlist and sends a play intent for the position. The title view is looked
	 * up again afterwards, and an unbound service is bound with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
	        playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setPlaybackFlag(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", position);
			startService(playIntent);
			
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
			    refreshPlayerUi();
			}
		}
	}

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; the shuffle and repeat modes live in this named file,
        // apart from the per-activity preferences used for list state.
        return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", 0);
    }
	    
    private Playlist.RepeatMode loadSavedRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	// The stored name must be a RepeatMode constant, since valueOf throws otherwise; a
        	// missing key gives OFF.
        	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
    	return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	return shuffleMode;
    }
    
	/**
	 * The saved mode wins; the playlist, then the service, then OFF are used only when
	 * loadSavedRepeatMode returns null, which happens only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the icon and stores it with
	 * commit, which writes synchronously; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
		    playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
            }
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on shuffles the local playlist, and the service's playlist as well unless it
	 * has the same tracks as the local one. The mode is stored in preferences with commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
		    audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
		    audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
				    audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			editor.commit();
            }
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace the text instead of queueing new toasts.
	 */
	private void showToast(String message) {
	    if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
	    }
	}

	/**
	 * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)",
	 * followed by a space and the URL when the item has one. Without a title only the URL is used;
	 * a null item gives an empty text. A non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			final String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackArtist = item.artist;
				final String trackAlbum = item.album;
				// The year shown in the text comes from the item's detail field.
				final String trackYear = item.detail;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = trackTitle + " (";
					if (hasArtist) {
						nowPlaying += trackArtist;
						if (hasAlbum) {
							nowPlaying += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
					
				} else {
					nowPlaying = trackTitle;
				}
				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				final String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		if (nowPlaying.length() == 0) {
			return nowPlaying;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the first fully visible row (-1, such as an empty list, becomes 0), the playlist's
	 * playback state name and its current index in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1) {
				topPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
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
	 * Scrolls back to the row stored by saveListState, 0 when none was stored.
	 */
	private void restoreListIndex() {
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topPosition);
			}
		}
	}

	/**
	 * The task fields are cleared at once; the dialog swap is posted to the main thread, where the
	 * progress dialog is removed, the fields filled, the scroll reset to the top and dialog 2
	 * shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
				    removeDialog(3);
					setTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Only an object other than the shared TrackMetadata.empty() counts as real data. The title
	 * becomes the item title, two line separators and the stream's song title when there is one,
	 * and the stream section lists status, listeners and bitrate. Artist, album and year are
	 * blanked so their sections stay hidden.
	 */
	private void setTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		String metadataDetails;
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			final String s = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + s + s + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			int b;
			if (trackMetadata.online != 0) {
				b = R.string.metadata_status_online;
			} else {
				b = R.string.metadata_status_offline;
			}
			metadataDetails = getString(b) + s + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.totalListeners) + s + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + s + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + s + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			metadataDetails = "";
		}
		trackInfoShoutcast = metadataDetails;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * True when the URL differs from the last failed one; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean rv = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)){
				rv = true;
			}
		}
		return rv;
	}
	
	/**
	 * The seek bar is looked up if needed, and the time label resets even when no bar exists.
	 */
	private void clearSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		final int resId = com.ixlerel.dev12180.app159317.R.array.activity_000_classes;
		final String[] rv = res.getStringArray(resId);
		return rv; 
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isMaterial(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1580802657_8a8f5fd1c6_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50:
			boolean permissionGranted = canWriteSettings();
			if (permissionGranted) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
    public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action unless a bind is already done or under way; the flag stays
		// set until onServiceConnected or onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audioIt = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
			audioIt.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
			bindService(audioIt, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound takes the result of bindService at once, so onStop unbinds even if
			// the connection never completed.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // sets it back to null, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setSoundFilter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            setSoundFilter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            setSoundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, setSoundFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter scannerFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            scannerFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            scannerFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            scannerFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            scannerFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580802657_8a8f5fd1c6.PlaylistManager.broadcast.ERROR");
            scannerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, scannerFilter);
            }
        }
        // Draws the controls from the current state before any service connection arrives.
        refreshPlayerUi();
    }

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
		    if (!Audioplayer_1580802657_8a8f5fd1c6_PlaylistManager.isSaving(this)) {
	            savePlaylist();
		    }
		}

		// Cancelling sets the flag the sync loop checks, so the background pass ends at its next
		// item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when bound or still binding, so a connection requested just before stop is also
		// released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
        if (audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    	
		// Views are dropped so the next onStart looks them up again; with seekBar null, a pending
		// progress update does nothing.
		trackTitleView = null;
		seekBar = null;
		
		// Ends any refresh animation and clears the deferred flag, so a restart does not start it
		// again.
		stopRefreshProgress();
    }
	
}

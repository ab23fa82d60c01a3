/*
 * Shows a playlist of audio tracks and drives playback by sending intents to a bound audio
 * service, while a second bound service tracks cached downloads. On create, the playlist comes
 * from one of two paths: a LOAD request to the playlist manager service, when the track resource
 * arrays report tracks, or a playlist built directly from those arrays. Load and expand results
 * arrive later as local broadcasts; the activity adopts the manager's playlist and reconciles it
 * with the one the service holds. Playback changes also arrive as local broadcasts and update the
 * seek bar, time labels, title and play/pause buttons, and a one-second runnable advances progress
 * while playing. Services are bound and receivers registered in onStart, and both are released in
 * onStop, so broadcasts are only handled between those calls.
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

/**
 * Listens for clicks on the control buttons and for track clicks and track context menus raised by
 * the playlist adapter, which is created in refreshList with this activity as its listeners.
 */
public class Audioplayer_1580782990_95cb7efa04 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means not yet resolved; onCreate looks it up once through AppLabel.getResId, and the
	 * share paths use it to build the app-name fallback text.
	 */
	int appNameResId = -1;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about the
     * "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    private int toolbarColor;

    /**
     * Last text written to the title view, kept even when the view is not found. It is saved and
     * restored across recreation, and other code compares it with R.string.no_track to decide
     * whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy, so every
     * use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set from the bindService result in onStart as well as on connect, so onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand,
     * and by the service's own instance when onServiceConnected finds both hold the same tracks.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Only non-null while the menu keeps the refresh item (needRefreshAction);
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the track resources report tracks.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.hasTracks on the track resources; selects the manager load path in
     * onCreate and gates saving in onStop and ad resume in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader cacheSession;
	// Tasks
	private CacheSyncTask cacheSyncTask;
	// Views
	private View infoView;
	// Temporary tracking variables
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	// Info box
	boolean showingTrackInfo;
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null between choosing "info" and the fetch result, and
	 * also when restored, which makes onCreate force a fresh playlist load.
	 */
	AudioItem gettingInfoItem;
	/**
	 * Running info task, kept so it can be cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a URL equal to this value as not new, in which case live-stream info is
	 * shown without starting a fetch; it is carried across recreation under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	// State
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	// Current player state
	private PlayerType playerType = PlayerType.STREAM;
	// Miscellaneous
	private Toast toast = null;
	/**
	 * Starting values; applyThemeColors replaces both before any icon is tinted with them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set on connection and serviceBinding while a bind is outstanding; together
	 * they stop onStart from binding twice and tell onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    //Preferences
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
	 * label.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that created it; info-task results use
	 * it to run their dialog and toast work as posted messages.
	 */
	private final Handler handler = new Handler();
	// Initialize
	private int lastRotationValue = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
	 * Whichever of onServiceConnected or refreshList plays it resets it to -1.
	 */
	private int autoPlayTrack = -1;

    /**
     * When the audio service connects, the UI is refreshed and the two playlists are reconciled.
     * An empty service receives this playlist; a service holding the same tracks keeps its copy,
     * which this activity and the adapter then adopt; a service playing other tracks is left
     * alone. Any pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Ensure the UI is updated to match the current playback state
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					// A paused playback of this playlist resumes the blinking time label that the
					// Paused broadcast would otherwise have started.
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// Set the initial playlist information
			if (playlist != null && audioService != null) {
				Playlist streamingPlaylist = audioService.getPlaylist();
				if (streamingPlaylist == null || streamingPlaylist.size() == 0) {
					// The service has no playlist; give it ours
					audioService.setPlaylist(playlist);
					// Every hand-off in this class pairs setPlaylist with a start index of 0 and
					// play-when-ready off; playback itself is started only by PLAY intents.
					audioService.startTrackIndex = 0;
					audioService.setPlayWhenReady(false);
				} else {
					if (playlist.isSameAs(streamingPlaylist)) {
						// The service has a matching playlist; use its copy
						playlist = streamingPlaylist;
						audioService.startTrackIndex = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(streamingPlaylist);
						}
					}
				}
				// Were we waiting for the service to start up before playing a track?
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateModeIcons();
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared "audio_cache.dat" file, and this
	 * activity's own cache file is merged into it and deleted.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audioplayer_1580782990_95cb7efa04_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheSession = null;
		}
	};

    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * paused and stopped by showTimeAndStopBlink, which leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing. The chain ends when playback stops or the service or
     * seek bar is gone. A position of -1 means none and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // SeekBar clamps out-of-range progress, so -1 displays as the start of the
                        // bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580782990_95cb7efa04_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker, testing reachability against the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Tests permission and requests if needed
     */
    private void showPermissionDialogForWrite(final int requestCode, final int trackIndex) {
		// The request is stored before any check so that the rationale dialog, the permission
		// callback and onActivityResult can all resume it with the same code and track.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale needed, the explanation dialog is shown first; its OK button makes
			// the real request using the stored code, and cancel or back clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1580782990_95cb7efa04.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Without a rationale, the system request is made directly, and the result arrives in
			// onRequestPermissionsResult with this code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission already held: the code maps straight to a ringtone type (1 ringtone, 2
		// notification, 3 alarm), and the pending state is cleared because nothing remains to
		// resume.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * Android M and later, if the app still cannot write settings, the pending request is dropped;
	 * otherwise the flow continues with the storage permission step for the stored code and track.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: // write settings
				permission:
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!Settings.System.canWrite(this)) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							// The labelled block lets the denied case skip the resume step and
							// still reach the shared super call.
							break permission;
						}
					}
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						showPermissionDialogForWrite(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop are sent as intents to the service;
	 * previous and next go to the service only while it plays this playlist, and otherwise just
	 * move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play always hands this playlist to the service first, so it replaces
						// whatever the service held, then starts the current index (0 when there
						// is no playlist).
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
						final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						service.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
						service.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
						startService(service);
						// The returned event name and title are not used.
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						final Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					break;
				case R.id.prev:
					// While the service plays this playlist, it moves the track itself; otherwise
					// only the local selection changes, and the list is redrawn to show it.
					if (isPlayingThisPlaylist()) {
						final Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						final Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
					// SEQUENTIAL counts as on.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
					// toast naming the new mode.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the track position, which
	 * onCreateTrackMenu passes as the item id. An item id of -1 and unknown groups go to the base
	 * class; every handled group returns true, even when its feature flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		final int groupId = item.getGroupId();
		if (itemId != -1) {
			AudioItem audioItem;
			Intent intent = null;
			switch (groupId) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Groups 1 to 3 need two permissions in turn: the system write-settings
						// grant first, through the settings screen and onActivityResult, then the
						// storage permission through showPermissionDialogForWrite.
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, itemId);
							break;
						}
						showPermissionDialogForWrite(1, itemId);
					}
					break;
				case 2: // notification
					if (notificationSoundEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, itemId);
							break;
						}
						showPermissionDialogForWrite(2, itemId);
					}
					break;
				case 3: // alarm
					if (alarmSoundEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, itemId);
							break;
						}
						showPermissionDialogForWrite(3, itemId);
					}
					break;
				case 4: // share
					if (shareEnabled) {
						int tempResId;
						if (playlist != null) {
							audioItem = playlist.get(itemId);
							if (audioItem != null) {
								// Share text comes from the item's title, details and URL. When
								// that is empty, for example with no title and no URL, a
								// "listening to" line with the app name is used instead.
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									String appName = AppLabel.getText(this, appNameResId);
									text = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								tempResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, tempResId, Toast.LENGTH_LONG).show();
							}
						} else {
							tempResId = R.string.error_no_playlist;
							Toast.makeText(this, tempResId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // info
					if (playlist != null) {
						audioItem = playlist.get(itemId);
						if (audioItem != null) {
							// Only the item is recorded here; showDialog(3) leads to
							// onPrepareDialog, which starts the fetch that fills the info dialog.
							gettingInfoItem = audioItem;
							showDialog(3); // progress
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						audioItem = playlist.get(itemId);
						if (audioItem != null) {
							// Download-and-play applies only to downloadable, non-live items;
							// other items are ignored without a message.
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLive()) {
									final int autoPlayNotifId = RequestCodes.next();
									final Playlist playlistToPlay = playlist;
									final String title = audioItem.title;
									// The PLAY intent is wrapped in a PendingIntent for the cache
									// service to fire later. It carries the track index, playlist
									// id, manager action prefix, optional title and a nested
									// PendingIntent that loads this playlist's JSON file, so
									// playback can start with the right playlist even when this
									// activity is gone.
									final Intent autoPlay = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
									autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
									autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
									if (playlistToPlay != null) {
										autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", playlistToPlay.playlistId);
									}
									autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580782990_95cb7efa04_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
									}
									final Intent loadIntent = Audioplayer_1580782990_95cb7efa04_PlaylistManager.createLoadIntent(this, "Audioplayer_1580782990_95cb7efa04_playlist.json");
									autoPlay.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									final PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayNotifId, autoPlay, 0);
									if (autoPlayIntent != null) {
										// A bound cache service is called directly; otherwise the
										// same request goes out as a DOWNLOAD intent with
										// auto-play on.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
										} else {
											Intent service = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											service.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
											service.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
											service.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(service);
										}
										getEventName();
										getActivityTitleForAnalytics();
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						audioItem = playlist.get(itemId);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								// Plain download, also limited to downloadable non-live items,
								// with auto-play off in the intent path.
								if (!audioItem.source.isLive()) {
									Intent service;
									if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.url);
									} else {
										service = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										service.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
										service.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
										startService(service);
									}
								}
							}
						}
					}
					break;
				case 13: // stop download
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (playlist != null) {
						if (audioCacheService != null) {
							audioItem = playlist.get(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.url);
							}
						}
					}
					break;
				case 14: // play
				case 15: // play
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only when the service holds the same tracks and the index
					// is a valid selection, so a menu on another playlist's row does not touch
					// current playback.
					boolean hasTrack = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidSelection(itemId)) {
							hasTrack = true;
						}
					}
					if (hasTrack) {
						audioService.startTrackIndex = 0;
						audioService.setPlayWhenReady(false);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					break;
				case 17: // stop
					hasTrack = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidSelection(itemId)) {
							hasTrack = true;
						}
					}
					if (hasTrack) {
						audioService.startTrackIndex = 0;
						audioService.setPlayWhenReady(false);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
						break;
					}
					break;
				case 18: // reset position
					// When the service plays this playlist, its position is also seeked to 0; in
					// both branches the cached progress for the track's URL is reset. The list is
					// redrawn only when a reset happened.
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidSelection(itemId)) {
							audioService.startTrackIndex = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
							}
							progressReset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
								progressReset = true;
							}
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					if (playlist != null) {
						audioItem = playlist.get(itemId);
						if (audioItem != null) {
							Intent service;
							// Deletion goes straight to a bound cache service or falls back to a
							// DELETE intent carrying the track URL.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.url);
							} else {
								service = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.url);
								startService(service);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Builds the control bar and list, restores saved state and starts getting a playlist. When
     * the manager is already loading, it waits for that result instead of starting another load.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Setup the toolbar
        setToolbarTitle(R.string.Audioplayer_1580782990_95cb7efa04_activity_title);
		// The control bar is a ViewStub, inflated into the music_controls layout; the stub is
		// hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton ib;
		ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean fromList = false;
		if (appNameResId == -1) {
			appNameResId = AppLabel.getResId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request restored from state forces a fresh playlist load below.
			if (gettingInfoItem != null) {
				fromList = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading, no new request is sent; the flags are set only on a
		// fresh launch, and the refresh spinner is shown if an expansion is running.
		boolean inTransit = Audioplayer_1580782990_95cb7efa04_PlaylistManager.isLoading(this);
		if (!inTransit) {
			playlistExpandable = Playlist.hasTracks(this, R.array.Audioplayer_1580782990_95cb7efa04_track_types, R.array.Audioplayer_1580782990_95cb7efa04_track_files);
			if (playlistExpandable) {
				needRefreshAction = playlistExpandable;
				// Saved playlists up to one day old (1000 * 60 * 60 * 24 = 86,400,000 ms) are
				// accepted. A max age of 0 is used when the info dialog is open or an info request
				// is pending.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || fromList) {
					maxAge = 0;
				}
				Intent load = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.action.LOAD", null, this, Audioplayer_1580782990_95cb7efa04_PlaylistManager.class);
				load.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_95cb7efa04_playlist.json");
				load.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(load);
			} else {
				// Without manager-loaded tracks, the playlist is built synchronously from the four
				// resource arrays with the saved modes and the class name as its id, then shown.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.fileKey = "Audioplayer_1580782990_95cb7efa04/playlist_23";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audioplayer_1580782990_95cb7efa04_track_files,
						R.array.Audioplayer_1580782990_95cb7efa04_track_titles, R.array.Audioplayer_1580782990_95cb7efa04_track_descriptions, R.array.Audioplayer_1580782990_95cb7efa04_track_types);
				expander.playlistType = PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasTracks(this, R.array.Audioplayer_1580782990_95cb7efa04_track_types, R.array.Audioplayer_1580782990_95cb7efa04_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1580782990_95cb7efa04_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// -1 makes applyThemeColors resolve colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info box, whose fields are filled in onPrepareDialog; dialog 3 is an
	 * indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // info
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so the dialog is not
								// reopened with stale data after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: // track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the task and removes dialog 3, so
						// the next info request creates it again and onPrepareDialog starts a new
						// fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share becomes an always-visible toolbar action with its own icon. The refresh item is kept
	 * only when needRefreshAction, and a progress request made before the menu existed is
	 * replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareAsAction) {
			item = menu.findItem(R.id.share);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Menu actions that change state set mightHandled. The shuffle items do not, so after
	 * switching shuffle the base class still receives the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mightHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				mightHandled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				mightHandled = true;
				break;
			case R.id.share:
				// Sharing prefers what the service is playing: its title, unless it is the "no
				// track" placeholder, then the URL. Without a service track, the local current
				// item is used; with neither, the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getCurrentTitle();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + audioItem.url;
					}
				} else {
					if (playlist != null) {
						if (playlist.currentIndex() != -1) {
							nowPlaying = buildNowPlayingText(playlist.currentItem());
						}
					}
				}
				if (nowPlaying.length() == 0) {
					String appName = AppLabel.getText(this, appNameResId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				mightHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					mightHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					mightHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					mightHandled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				mightHandled = true;
				break;
		}
        return mightHandled || super.onOptionsItemSelected(item);
	}

    /**
     * Builds "title (album, artist, year) url" and leaves out empty parts. For example, title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", then a space and
     * the URL when present. Without a title, the URL alone is used. The result goes through
     * R.string.listening_to unless it is empty, in which case an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (audioItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        // Any non-empty result, including a bare URL, is wrapped in R.string.listening_to.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * The scroll position and playlist state are written on every pause, so restoreListScroll can
     * return to the same row.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Fills dialogs just before they show. For dialog 2, each section's heading, divider and text
	 * are shown only when the stored value is non-empty. For dialog 3, the matching info task
	 * starts for the item being queried.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tempTextView;
		View tempHeadingView;
		View tempLineView;
		switch (id) {
			case 2: // info
				if (showingTrackInfo && infoView != null) {
					tempTextView = (TextView) infoView.findViewById(R.id.title_text);
					if (tempTextView != null) {
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						tempTextView.setText(text);
					}
					tempHeadingView = infoView.findViewById(R.id.artist_heading);
					tempLineView = infoView.findViewById(R.id.artist_line);
					tempTextView = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.VISIBLE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.VISIBLE);
						}
						if (tempTextView != null) {
							tempTextView.setText(trackInfoArtist);
							tempTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.GONE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.GONE);
						}
						if (tempTextView != null) {
							tempTextView.setVisibility(View.GONE);
						}
					}
					tempHeadingView = infoView.findViewById(R.id.album_heading);
					tempLineView = infoView.findViewById(R.id.album_line);
					tempTextView = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.VISIBLE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.VISIBLE);
						}
						if (tempTextView != null) {
							tempTextView.setText(trackInfoAlbum);
							tempTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.GONE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.GONE);
						}
						if (tempTextView != null) {
							tempTextView.setVisibility(View.GONE);
						}
					}
					tempHeadingView = infoView.findViewById(R.id.year_heading);
					tempLineView = infoView.findViewById(R.id.year_line);
					tempTextView = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.VISIBLE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.VISIBLE);
						}
						if (tempTextView != null) {
							tempTextView.setText(trackInfoYear);
							tempTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.GONE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.GONE);
						}
						if (tempTextView != null) {
							tempTextView.setVisibility(View.GONE);
						}
					}
					tempHeadingView = infoView.findViewById(R.id.shoutcast_heading);
					tempLineView = infoView.findViewById(R.id.shoutcast_line);
					tempTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.VISIBLE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.VISIBLE);
						}
						if (tempTextView != null) {
							tempTextView.setText(trackInfoShoutcast);
							tempTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.GONE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.GONE);
						}
						if (tempTextView != null) {
							tempTextView.setVisibility(View.GONE);
						}
					}
					tempHeadingView = infoView.findViewById(R.id.description_heading);
					tempLineView = infoView.findViewById(R.id.description_line);
					tempTextView = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.VISIBLE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.VISIBLE);
						}
						if (tempTextView != null) {
							tempTextView.setText(trackInfoDescription);
							tempTextView.setVisibility(View.VISIBLE);
							// The scroll is posted because the description text has not been laid
							// out yet; scrolling now would be clamped to the old height.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (tempHeadingView != null) {
							tempHeadingView.setVisibility(View.GONE);
						}
						if (tempLineView != null) {
							tempLineView.setVisibility(View.GONE);
						}
						if (tempTextView != null) {
							tempTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // track info
				if (gettingInfoItem != null) {
					// Live streams are queried with a StreamInfoTask unless their URL equals
					// lastBadHtml, in which case the dialog opens with empty metadata.
					if (gettingInfoItem.source.isLive()) {
						boolean go = isNewHtml(gettingInfoItem.url);
						if (go) {
							final AudioItem item = gettingInfoItem;
							gettingInfoItem = item;
							TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
								public void onTaskFinished(TrackMetadata metadata) {
									// A null result is replaced with empty metadata, so
									// showTrackInfo always receives a value.
									if (metadata == null) {
										metadata = TrackMetadata.empty();
									}
									showTrackInfo(item, metadata);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.url});
						} else {
							showTrackInfo(gettingInfoItem, TrackMetadata.empty());
						}
					} else {
						final AudioItem item = gettingInfoItem;
						gettingInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
							public void onTaskFinished(TrackMetadata metadata) {
								if (metadata == null) {
									metadata = TrackMetadata.empty();
								}
								showTrackInfo(item, metadata);
							}
						};
						// Bundled assets are opened as file descriptors for an AssetInfoTask; any
						// other item is fetched by URL with a RemoteInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String path = item.url;
								// An asset path is relative to the playlist folder when one is
								// set; for example, folder "music" and URL "a.mp3" open
								// "music/a.mp3".
								if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								gettingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											String toastText = String.format(getString(R.string.cannot_access_asset_file), item.url);
											showToast(toastText);
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.url});
						}
					}
				} else {
					// No item to query, as when the dialog was restored after recreation: the
					// error toast and dialog removal are posted.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								String toastText = getString(R.string.unable_to_get_track_info);
								showToast(toastText);
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

    /**
     * Checks the submenu items matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleRoot != null) {
			SubMenu shuffleSubmenu = shuffleRoot.getSubMenu();
			if (shuffleSubmenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubmenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
		if (repeatRoot != null) {
			SubMenu repeatSubmenu = repeatRoot.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatSubmenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 resume the ringtone request for the stored track when the first permission is
	 * granted. The pending state is cleared on every path, including denial and codes passed to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads resume only when the playlist came from the manager path.
		if (playlistExpandable) {
			AdManager.resume();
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the info dialog and refresh state. The info scroll offset is read from the live view
     * only while the dialog is showing; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View temp = infoView.findViewById(R.id.scrollview);
			if (temp != null) {
				infoScrollY = temp.getScrollY();
				bundle.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

    /**
     * Binds the audio service with a START intent, unless it is already bound or binding, and
     * binds the cache service. The three local receivers are registered once each, then the
     * playback UI is refreshed from whatever state is available.
     */
    @Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent service = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
			// Wait for onServiceConnected() to set
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Playback broadcasts; AudioServiceReceiver ignores them unless the service plays this
			// playlist.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Playlist manager results, which replace the playlist, refresh the UI and control the
		// refresh spinner.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves the manager-loaded playlist unless a save is already running,
	 * cancels cache syncing, unbinds both services and unregisters all three receivers. Cached
	 * view references are dropped so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audioplayer_1580782990_95cb7efa04_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
		// -1 means no swatch color; only then is the control bar background kept as it was. The
		// text color goes to applyThemeColors, where -1 means the toolbar theme color.
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a track's context menu. The group ids (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) are the ones onContextItemSelected switches on, and the item id is the row position.
	 * Info appears only when the row has an item, and ringtone only on devices with a phone radio.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.get(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneRadio()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Selects the track locally, hands the whole playlist to the service and sends PLAY with the
	 * index. Nothing is sent unless the adapter has an item at that position and the service is
	 * connected.
	 */
	private void playTrack(int position) {
		// Select the track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Get the item in the playlist
		AudioItem currentItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            currentItem = (AudioItem) playlistAdapter.getItem(position);
        }
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				audioService.setPlayWhenReady(false);
				// Send the PLAY intent to the service
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", position);
				startService(service);
				// Dropping the cached title view makes the next title update look it up again.
				trackTitleView = null;
				// If the connection was lost, the service is rebound with the same intent;
				// otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
	 * saved scroll position and runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audioplayer_1580782990_95cb7efa04));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is started, or when it is paused
				// on a different list. A pending request is cleared whenever the service and
				// playlist both exist, even if nothing plays.
				if (audioService.isStarted() || audioService.isPaused() && !isSameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStarted() || audioService.isPaused() && !isSameList) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The three label setters look their view up lazily and skip the update when the layout lacks
	 * it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active color, with ONE_TRACK using the repeat-one drawable;
	 * OFF and any other value use the plain drawable in the inactive color. The final
	 * setColorFilter call decides the tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The pause button shows only while playing and the service holds this playlist; in every
	 * other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and changes only its tint to the active color; other
	 * modes reset the drawable and use the inactive color.
	 */
	private void setShuffleIconFromMode(ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		setShuffleIconFromMode(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Shuffle and repeat modes live in this named private preference file, separate from the
	 * activity preferences used for the list scroll position.
	 */
	private SharedPreferences getPlayerPrefs() {
		SharedPreferences mPrefs = getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", Context.MODE_PRIVATE);
		return mPrefs;
	}

	/**
	 * The saved preference comes first, then the local playlist, then the service, then OFF.
	 * loadSavedRepeatMode returns OFF when nothing is stored, so a null result comes only from a
	 * null preferences object.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences mPrefs = getPlayerPrefs();
		if (mPrefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			String value = mPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences mPrefs = getPlayerPrefs();
		if (mPrefs != null) {
			// The shuffle mode is stored under "PLAYLIST_MODE" as a ShuffleMode constant name; an
			// unknown name makes valueOf throw.
			String value = mPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved as "listIndex", or row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
		if (mPrefs != null) {
			int position = mPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row. -1, meaning no row is fully visible, for example in an
	 * empty list, is saved as 0. The playlist's playback state name and current index are saved
	 * too, with a synchronous commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstCompleteListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteListItem == -1) {
				firstCompleteListItem = 0;
			}
			SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
			if (mPrefs != null) {
				SharedPreferences.Editor editor = mPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompleteListItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares contents with isSameAs, not identity, so a service copy with the same tracks
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to the service and the local playlist, retints the icon and persists the
	 * mode name. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences mPrefs = getPlayerPrefs();
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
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
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only if it does not match the local one, or if there is no local playlist.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist streamingPlaylist = null;
		if (audioService != null) {
			streamingPlaylist = audioService.getPlaylist();
		}
		if (streamingPlaylist != null) {
			streamingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!streamingPlaylist.matches(playlist)) {
						streamingPlaylist.shuffle();
					}
				} else {
					streamingPlaylist.shuffle();
				}
			}
		}
		setShuffleIconFromMode(shuffleMode);
		SharedPreferences mPrefs = getPlayerPrefs();
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A single Toast is reused, with new text set on it each time; null or empty messages are
	 * ignored.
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
	 * Sends the manager a template playlist, with type, modes and id, plus the four resource array
	 * ids to expand into it. The result is saved to the JSON file after expanding and arrives as a
	 * PLAYLIST_EXPANDED broadcast. The template must be set on the manager before the intent goes
	 * out.
	 */
	private void expandPlaylist() {
		int filesResId = R.array.Audioplayer_1580782990_95cb7efa04_track_files;
		int titlesResId = R.array.Audioplayer_1580782990_95cb7efa04_track_titles;
		int descriptionsResId = R.array.Audioplayer_1580782990_95cb7efa04_track_descriptions;
		int typesResId = R.array.Audioplayer_1580782990_95cb7efa04_track_types;
		Intent expand = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580782990_95cb7efa04_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileKey = "Audioplayer_1580782990_95cb7efa04/playlist_23";
		builder.playlistType = PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audioplayer_1580782990_95cb7efa04_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", filesResId);
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_95cb7efa04_playlist.json");
		expand.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshProgress();
	}

	/**
	 * The current playlist is placed on the manager before the SAVE intent starts, so the service
	 * writes this instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.action.SAVE", null, this, Audioplayer_1580782990_95cb7efa04_PlaylistManager.class);
		save.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_95cb7efa04_playlist.json");
		Audioplayer_1580782990_95cb7efa04_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist, nothing is handed over. When the service holds no
		// playlist, the new one is handed over without index or state matching.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// Callers assign the new playlist to the field before calling, so this asks
				// whether the service already holds that exact instance; if so, index matching is
				// skipped.
				if (!servicePlaylist.isSameInstance((Object) playlist)) {
					// A service playing different tracks keeps its own playlist, and the method
					// returns without handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service's current index is trusted only if its item is the service's
					// current item. Otherwise the item is found in the new list by identity, then
					// by URL; for example, a reloaded list whose items are new objects still
					// matches by URL.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state so the list rows show the
				// right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Rebuilds the control bar from the service. While it plays this playlist, this sets the
	 * range, position, total time, title and a seek listener, and starts the progress updater when
	 * playing. Otherwise the bar is disabled and reset to "0:00" with the placeholder title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					String title = null;
					// The service's title replaces the shown one only when no title view is
					// cached, no text is stored or the placeholder is showing, so a title set from
					// a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						title = audioService.getCurrentTitle();
						setTrackTitle(title);
					}
					String position;
					int progress = audioService.getPosition();
					// A position of -1 means none and is shown as "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						position = TimeFormatter.format(progress);
					} else {
						position = "0:00";
						seekBar.setProgress(0);
					}
					setCurrentTimeText(position);
					int total = audioService.getDuration();
					position = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(position);
					if (audioService.isPlaying()) {
						// Update again in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist when the drag happens; the time label follows the drag either
						// way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeAndStopBlink();
				// The list is redrawn so rows drop any playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With the refresh item present, its action view expands now; otherwise progressWhenReady is
	 * left true so onCreateOptionsMenu does it later.
	 */
	private void startRefreshProgress() {
		boolean enqueue = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			enqueue = false;
		}
		progressWhenReady = enqueue;
	}

	/**
	 * Collapses the refresh action view if present and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * back-press cancellation goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A color of -1 means the active color is taken from the toolbar theme style; if the theme
	 * attribute resolves to 0, the active color stays as it was. The inactive color is derived
	 * from that style, or equals the active color when there is none. Shuffle and repeat start
	 * inactive until updateModeIcons retints them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int style = ThemeAttrs.getStyle(this, toolbarThemeResId);
				color = ThemeAttrs.getStyleColor(style);
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int style = ThemeAttrs.getStyle(this, toolbarThemeResId);
			inactiveColor = ThemeAttrs.getInactiveColor(style, activeColor);
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageButton) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Before Android M there is no separate write-settings grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Requests permission. Result passed back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult handles; cancel or back clears the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Starts the service that sets the track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid index in the current playlist,
        // and a non-live item. The ringtone type also needs a phone radio; notification and alarm
        // types do not. Each failure shows a specific toast.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.get(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeText = getSetTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the type; its
                            // outcome is broadcast as RINGTONE_SET or ERROR.
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getSetTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Null is never new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Needs a bound cache service and a non-empty key; the check is whether the cache file for
	 * that key exists on disk.
	 */
	private static boolean isCacheKeyPresent(Audioplayer_1580782990_95cb7efa04 activity, String cacheKey) {
		return activity.audioCacheService != null && cacheKey != null && cacheKey.length() > 0
				&& new File(activity.audioCacheService.getCacheFilePath(cacheKey)).exists();
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work. The title gains the metadata
	 * description, when there is one, after a blank line. The stream section lists status
	 * (non-zero means online), listeners, peak, maximum and bitrate. Artist, album and year are
	 * emptied, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		infoTask = null;
		gettingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String text, info = "";
					// The check against TrackMetadata.empty() is an identity comparison.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						info = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0)
							trackInfoTitle = audioItem.title + info + info + metadata.getDescription();
						else
							trackInfoTitle = audioItem.title;
						text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + info +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + info +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + info +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + info +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						text = "";
					}
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Does nothing until the time label has been looked up, since the label is what it makes
	 * visible.
	 */
	private void showTimeAndStopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with the service's playback. It returns whether anything changed, and onPostExecute then
	 * redraws the list unless cancelled. activity must be set before execute, because
	 * doInBackground uses it without a check; onStop cancels the task, and the loop checks for
	 * cancellation on every item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audioplayer_1580782990_95cb7efa04 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (isCancelled()) {
				return;
			}
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void[] voids) {
			boolean changed = false;
			boolean autoCleanCache;
			boolean autoQueueCache;
			if (activity.playlist != null && activity.audioCacheService != null) {
				autoCleanCache = CacheSettings.isAutoCleanEnabled();
				autoQueueCache = CacheSettings.isAutoQueueEnabled();
				if (activity.audioService != null) {
					boolean isMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in as
					// current, so no row counts as the current one.
					AudioItem currentItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String url;
					boolean isCachePresent;
					int size = activity.playlist.size();
					AudioItem audioItem;
					for (int index = 0; index < size && !isCancelled(); index++) {
						audioItem = activity.playlist.get(index);
						if (audioItem != null) {
							url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Kept items have their keep flag cleared unless the file check
								// passes. The check runs only with auto-clean on, so with it off
								// the flag is always cleared.
								if (cacheItem.keep) {
									isCachePresent = false;
									if (autoCleanCache) {
										isCachePresent = isCacheKeyPresent(activity, cacheItem.cacheKey);
									}
									if (!isCachePresent) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									isCachePresent = false;
									if (autoCleanCache) {
										isCachePresent = isCacheKeyPresent(activity, cacheItem.cacheKey);
									}
									if (isCachePresent) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// With auto-queue on, queued downloadable non-live items are
								// started. A row marked playing or streaming that is not the
								// service's current item is marked STOPPED.
								if (autoQueueCache && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLive()) {
											activity.audioCacheService.downloadFile(audioItem.url);
										}
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!isMatch || !isCurrent) {
										activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state copies the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isMatch && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					String url;
					boolean isCachePresent;
					int size = activity.playlist.size();
					AudioItem audioItem;
					for (int index = 0; index < size && !isCancelled(); index++) {
						audioItem = activity.playlist.get(index);
						if (audioItem != null) {
							url = audioItem.url;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.keep) {
									isCachePresent = false;
									if (autoCleanCache) {
										isCachePresent = isCacheKeyPresent(activity, cacheItem.cacheKey);
									}
									if (!isCachePresent) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									isCachePresent = false;
									if (autoCleanCache) {
										isCachePresent = isCacheKeyPresent(activity, cacheItem.cacheKey);
									}
									if (isCachePresent) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
	 * with the saved modes; LOADED also saves it and restores the playback UI, while EXPANDED
	 * stops the refresh spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service is connected
				// and holds no playlist or the same tracks as the old one. It then decides whether
				// the new playlist is pushed to the service a second time.
				boolean isSameTracks = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the loaded playlist as its current one; a null result leaves
				// the old playlist and UI untouched.
				Playlist playlistDownload = Audioplayer_1580782990_95cb7efa04_PlaylistManager.getCurrentPlaylist();
				if (playlistDownload != null) {
					playlist = playlistDownload;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
                    updateModeIcons();
					savePlaylist();
					if (isSameTracks) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameTracks = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistDownload = Audioplayer_1580782990_95cb7efa04_PlaylistManager.getCurrentPlaylist();
				if (playlistDownload != null) {
					playlist = playlistDownload;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
                    updateModeIcons();
					if (isSameTracks) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_95cb7efa04.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					// The status extra must be a PlaylistStatus constant name, or valueOf throws.
					// Only ERROR_EXPANDING acts here, stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts into the control bar, but only while the service plays this
	 * playlist. State changes also redraw the list so rows show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00 before any progress arrives.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getCurrentTitle();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						showTimeAndStopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showTimeAndStopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// On Stopped the seek bar is looked up again if it was dropped, the position
					// resets, and any real title is blanked while the placeholder is left as it
					// is.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTimeAndStopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the placeholder. While the service is stopped, a
				// new text is blanked unless the placeholder is currently shown.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
				// Error messages take the title slot; a null message leaves the title unchanged.
				String message = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}

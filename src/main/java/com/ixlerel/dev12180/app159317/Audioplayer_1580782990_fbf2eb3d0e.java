/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, a seek
 * bar and time labels, and keeps them in step with a bound AudioService for playback and a bound
 * AudioCacheService for downloaded copies. The playlist is either built at once from resource
 * arrays or loaded and expanded by the playlist manager service. That service hands its result
 * back through its static current-playlist slot and a local broadcast that PlaylistManagerReceiver
 * turns into an adapter refresh and a sync with the player. Player and ringtone broadcasts update
 * the title, buttons and list, while shuffle and repeat choices persist in shared preferences.
 * onStart binds the services and registers the receivers, and onStop undoes each step, so both
 * must stay paired.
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

import java.io.File;
import java.io.IOException;

public class Audioplayer_1580782990_fbf2eb3d0e extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Holds -1 until onCreate resolves it through AppInfo.resolveId. It is then passed to
     * AppInfo.getDisplayName when a share has no track text and falls back to the app's display
     * name.
     */
    int accentColor = -1;
    /**
     * Each of these four flags starts true and gates two things: adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected. Turning one off hides the
     * choice and also ignores a stale menu event for it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Carries a sound request across a permission dialog, the system settings screen or the
     * runtime permission prompt. Values 1, 2 and 3 stand for ringtone, notification and alarm and
     * double as runtime permission request codes. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType. It is read back in
     * onRequestPermissionsResult and onActivityResult, and reset to -1 on every outcome, whether
     * granted, denied or cancelled.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the title and time labels, and for shuffle and repeat
     * indicators in an active mode. applyToolbarColors replaces this starting value with a theme
     * color when the theme provides one.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors sets
     * it to the toolbar theme's secondary text color, or to activeColor when there is no toolbar
     * theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. onStop unbinds when either this or serviceBound
     * is set, so a bind that has not connected yet is released too.
     */
    private boolean serviceBinding = false;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. -1 means
     * none. Whichever runs first with both playlist and service present, onServiceConnected or
     * refreshPlaylistAdapter, starts it and clears it.
     */
    private int autoPlayTrack = -1;
    private boolean shareOnToolbar = true;
    /**
     * When true, track 0 starts as soon as both playlist and service exist. autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayFirstPending;
    private View trackInfoView;
    /**
     * The track-info fields below are written to the instance state, so an open info dialog and
     * its text and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it to start
     * the fetch, and it is saved so a recreated activity can run the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty. A new info request for
     * that same URI skips the network query. volatile makes a write on one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources must go through the
     * playlist manager. In that case the refresh action is shown and the playlist is saved on
     * stop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action from the options menu, or null before the menu exists or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts it once the item is available, and the flag is kept across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    private static boolean enabled = true;
    /**
     * Shared across instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Primary color from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether new text may replace it.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheCallback;
    /**
     * Cancelled and dropped in onStop so that a reconciliation pass does not outlive the
     * activity's visible phase.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)". An item with a web link appends a space and its URI. An item with no
     * title uses just its URI. A null item, or one with neither title nor URI, gives an empty
     * inner text. A non-empty result goes through the listening_to format string; an empty one
     * is returned as it is.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the fixed order artist, album, year, and missing
                // ones are skipped so no stray comma appears. Example: album "B" and year "1999"
                // with no artist gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.hasWebLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() == 0) {
            return text;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Validates the request and hands the actual work to SetRingtoneService through an intent
     * carrying the item, the playlist folder and the tone type. Checks run in order: storage
     * mounted, playlist present, index valid, not a live stream, then telephony for ringtones
     * only. The first failure shows a long toast and stops.
     */
    private void setAsSound(int selectedIndex, int toneType) {
        if (!isExternalStorageMounted()) {
            String reason = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(toneType));
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String reason = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(toneType));
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            return;
        }

        // Only a ringtone needs a phone radio. Notification and alarm sounds go ahead on devices
        // without one.
        if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", toneType);
        startService(i);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a manager that reports
     * PHONE_TYPE_NONE makes this false. Example: a device without a phone radio reports
     * PHONE_TYPE_NONE and gets false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's grant, which
     * Settings.System.canWrite reports. On older versions the check is skipped and the result is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants write-settings
     * access for this package. The result comes back to onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS, where the stored request is retried. Choosing cancel, or
     * dismissing the dialog, clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int selectedIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = selectedIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, okListener, cancelListener);
    }

    /**
     * Second permission step: writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, the
     * method shows a rationale dialog when the platform asks for one, or requests the permission
     * directly, and returns. The request code is requestType, so onRequestPermissionsResult can
     * map 1, 2 or 3 back to a tone type. With the permission, the sound is set at once and the
     * pending pair is cleared.
     */
    private void applySoundWithPermission(int requestType, int selectedIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = selectedIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1580782990_fbf2eb3d0e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, okListener, cancelListener);
                return;
            }
            // No rationale is needed, so the system prompt is shown directly. The pending fields
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Request types outside 1 to 3 set nothing, but the pending pair is still cleared below.
        switch (requestType) {
            case 1:
                setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both the positive and the negative button and tells them apart by
     * the which argument. The cancel listener covers back-press or an outside tap.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * True whenever the bound service holds a playlist that matches this one, whatever its
     * playback state. Most UI paths use it to decide whether to show the service's state or an
     * idle view.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name. It then checks on disk whether the path
     * from getCachedFilePath exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears the field. With no service,
     * or with the service on another playlist, the controls reset to an idle "0:00" and no_track
     * view. Otherwise the bar's maximum, position and times come from the service, a once-a-second
     * progress update is scheduled while playing, and a seek listener is installed.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The idle branch also redraws the list, so rows drop any playing highlight.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showTimeView();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when there is no title view yet, no status, or the status
            // is still no_track. That keeps a message set by a broadcast, such as an error, from
            // being overwritten on every refresh.
            boolean showText = (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
            if (showText) {
                String title = audioService.getNowPlayingText();
                setTrackTitleText(title);
            }
            int current = audioService.getCurrentPosition();
            // Position and duration come back as -1 when unknown, and both labels then fall back
            // to "0:00".
            if (current != -1) {
                seekBar.setProgress(current);
                setCurrentTimeText(TimeFormatter.format(current));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            if (total != -1) {
                setTotalTimeText(TimeFormatter.format(total));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the progressUpdater chain. Each run posts the next one while the service
                // keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. setProgress calls from this code also reach
                // onProgressChanged, with fromUser false, and are ignored, which prevents a seek
                // feedback loop.
                if (!fromUser || audioService == null) {
                    return;
                }
                // The player is asked to seek only when it holds this playlist. The label still
                // follows the drag either way.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only if asked for and the service
     * holds this playlist, so a player busy with another list still offers play here. Both buttons
     * are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = showPause ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = showPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stops the pause blink and leaves the current time visible. It does nothing until both the
     * timer and the label exist.
     */
    private void showTimeView() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Blink tick used while paused. It shows or hides the current-time label and flips
     * blinkVisible for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread. Results from track-info tasks are posted through it so dialog work runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors playback position onto the bar and label, then posts itself again one second later
     * while playing. The chain ends when the service reference or the seek bar is gone, which
     * onDestroy and onStop cause, or when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Ignores null and empty messages. Creates the shared toast on first use.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return new StringBuilder().append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks and the saved
     * state still see the latest text.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, shuffling the local one
     * when shuffle turns on. It then updates the indicator and stores the mode name under
     * SHUFFLE_MODE_KEY. The message is toasted only when non-empty; menu items pass null, the
     * toolbar button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String s) {
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = m;
            // the service copy is shuffled unless it already shares the order of this list
            if (m == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(m);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, m.name());
                // commit writes synchronously and returns success; the result is not checked.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Any mode other than SHUFFLE falls through to the SEQUENTIAL branch, because default shares
     * its case. Sequential resets the icon and uses inactiveColor, while shuffle keeps the current
     * icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode m) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            final int color;
            switch (m) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through applyRepeatMode and to the local playlist, then
     * updates the indicator, persists the name under REPEAT_MODE_KEY and toasts any non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String s) {
        if (audioService != null) {
            audioService.applyRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        updateRepeatIndicator(m);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, m.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain icon in activeColor. The setColorFilter call
     * after the switch sets the tint that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode m) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            final int color;
            switch (m) {
                default:
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat and shuffle keys live in the named preferences file from getPrefs. The list position,
     * playlist state and current track keys live in the activity's own getPreferences file.
     */
    protected static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    protected static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    protected static final String LIST_POSITION_KEY = "listIndex";
    protected static final String CURRENT_TRACK_KEY = "currentTrack";
    protected static final String PLAYLIST_STATE_KEY = "playerState";

    /**
     * Named private preferences file holding repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode constant name. The result is null only when getPrefs gives
     * null.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode m = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            m = Playlist.RepeatMode.valueOf(mode);
        }
        return m;
    }

    /**
     * Same scheme as loadRepeatModePref, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode m = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            m = Playlist.ShuffleMode.valueOf(mode);
        }
        return m;
    }

    /**
     * The stored preference wins. The playlist, service and SEQUENTIAL fallbacks apply only when
     * loadShuffleModePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = loadShuffleModePref();
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getPlaylistShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Same precedence as getShuffleMode: preference first, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = loadRepeatModePref();
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getPlaylistRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, which comes back when no row
     * is fully visible or the list is empty, is stored as 0. The playlist's state name and current
     * index are saved with it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, top);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh action view shows its progress indicator.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // the menu is not ready yet, so start once it is created
            startProgressPending = true;
        }
    }

    /**
     * Collapses the refresh action if there is one and always drops a spinner request that was
     * waiting for the menu.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Builds an empty AUTOMATIC playlist shell carrying the fixed key, the current modes and this
     * class as owner, and places it in the manager's static slot. It then sends the EXPAND request
     * with the resource array ids and the file name, asking for a save afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1580782990_fbf2eb3d0e/playlist_22";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580782990_fbf2eb3d0e_track_files);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580782990_fbf2eb3d0e_track_titles);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580782990_fbf2eb3d0e_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580782990_fbf2eb3d0e_track_types);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_fbf2eb3d0e_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    /**
     * The first call creates the adapter with this activity as row-click and context-menu
     * listener, and later calls only swap in the new playlist. Scroll position is restored, then
     * any pending auto-play starts. If playlist or service is still missing, the pending values
     * stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580782990_fbf2eb3d0e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track index takes precedence over the play-first request. Both end up
            // cleared once a start has been attempted.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                startTrack(autoPlayTrack, audioServicePlaylist, playlist);
                autoPlayTrack = -1;
            } else if (autoPlayFirstPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                startTrack(0, audioServicePlaylist, playlist);
            } else {
                return;
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Starts the track only when the player is stopped, or paused on a different playlist. A track
     * already playing, or paused on this same list, is left alone. Example: the player is paused
     * on this list, so the call changes nothing.
     */
    private void startTrack(int index, Playlist audioServicePlaylist, Playlist listPlaylist) {
        boolean playlistInService = listPlaylist.matches(audioServicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
            playTrack(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleResId = R.string.Audioplayer_1580782990_fbf2eb3d0e_activity_title;
        setToolbarTitle(titleResId);

        // Inflates the music controls into the stub's place. setInflatedId(View.NO_ID) lets the
        // inflated layout keep its own root id instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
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
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.resolveId(this);
        }

        boolean stateShowingTrackInfo = false;
        boolean stateGettingTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState. A saved item for which
        // info was still being fetched counts as fetching again.
        if (savedInstanceState != null) {
            showingTrackInfo = stateShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                stateGettingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;
        // When the manager is not already loading, an expandable list is requested with LOAD,
        // while a plain one is built from the four resource arrays. When a load is under way, for
        // example after recreation, only the flags are set on a fresh start and the spinner is
        // shown if an expand is running. The result then arrives through PlaylistManagerReceiver.
        if (!Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_types, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The maximum age drops to 0 when the
                // track-info dialog is showing or being fetched, as recorded in the saved state.
                long maxAge = (!showingTrackInfo && !stateShowingTrackInfo && !stateGettingTrackInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.LOAD", null, this, Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_fbf2eb3d0e_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1580782990_fbf2eb3d0e/playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_files, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_titles, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_descriptions, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_types, R.array.Audioplayer_1580782990_fbf2eb3d0e_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 makes applyToolbarColors take colors from the toolbar theme.
        int colorPrimary = -1;
        applyToolbarColors(colorPrimary);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * True for a non-null URI that differs from the one last recorded as giving no stream
     * metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so a later refresh or recreation scrolls back to
     * the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE); // serviceBound set true here once connection is made
        }
        if (!cacheBound) {
            // bindService returns true when the bind was accepted, and that value becomes
            // cacheBound. onServiceConnected sets it again once the binder arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistBaseFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistBaseFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistBaseFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistBaseFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistBaseFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.ERROR");
            playlistBaseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistBaseFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Places the current playlist in the manager's static slot before sending the SAVE request
     * with the same file name used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.action.SAVE", null, this, Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580782990_fbf2eb3d0e_playlist.json");
        Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Resolves activeColor and inactiveColor from the argument or the toolbar theme, then tints
     * every control. Example: when the argument is -1 and toolbar_theme is 0, activeColor keeps
     * its previous value and inactiveColor becomes the same value. Shuffle and repeat get
     * inactiveColor here, and updateShuffleIndicator and updateRepeatIndicator re-tint them for
     * active modes.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int customThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (customThemeId != 0) {
                titleTextColor = ThemeAttrs.getTextColor(ThemeAttrs.themeContext(this, customThemeId));
                activeColor = titleTextColor;
            }
        } else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themeContext(this, toolbarThemeId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        playImage = (ImageView) findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.next);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580782990_fbf2eb3d0e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnToolbar) {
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
            if (startProgressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu sub = itemShuffleMode.getSubMenu();
            if (sub != null) {
                int shuffleIndex = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item1 = sub.findItem(shuffleIndex);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            SubMenu sub = itemRepeatMode.getSubMenu();
            if (sub != null) {
                int repeatIndex = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatIndex = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem item1 = sub.findItem(repeatIndex);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share: {
                // The text comes from the service's now-playing text, plus the item's web link,
                // when a track is loaded. Otherwise it comes from the playlist's current item
                // through buildListeningToText, and as a last resort from the app's display name.
                // Example: no track loaded and no current index gives listening_to with the
                // display name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentAudioItem();
                    if (currentAudioItem != null && currentAudioItem.hasWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildListeningToText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to, AppInfo.getDisplayName(
                                    this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list reopens at
                // the same row.
                saveListPosition();
                expandPlaylist();
                String name = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings check comes first. applySoundWithPermission then checks
                    // storage access.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        int errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem == null) {
                            int errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlaying = buildListeningToText(selectedItem);
                            String text = nowPlaying.length() == 0 ? getString(
                                    R.string.listening_to, AppInfo.getDisplayName(
                                            this, accentColor)) : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // The progress dialog is shown first. onPrepareDialog then reads
                        // pendingTrackInfoItem and starts the fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_SUBMENU_GOTO:
            case AUDIO_SUBMENU_PLAY: {
                playTrack(trackIndex);
                String name = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds. Other rows are ignored.
            case AUDIO_SUBMENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startFlags = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case AUDIO_SUBMENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startFlags = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // For the current track of the service's playlist, the track seeks to 0 and its saved
            // cache progress is reset. Another track only has its progress reset, and only when
            // the cache service is bound. The list redraws whenever a reset happened so row
            // progress updates.
            case AUDIO_SUBMENU_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean refreshTitles = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // it is the current track
                        audioService.startFlags = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshTitles = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        refreshTitles = true;
                    }
                    if (refreshTitles) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // With the cache service bound, the cache entry is deleted directly. Otherwise the
            // service is started with a DELETE intent carrying the URI.
            case AUDIO_SUBMENU_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteCacheIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Queues a download of a downloadable, non-live track with a PendingIntent that tells
            // AudioService to PLAY it once the cache service fires the intent. The play intent
            // carries the track index, player type 0, the playlist id, the manager's action
            // prefix, the title when present, and a nested PendingIntent that reloads the saved
            // playlist file. Fresh request codes from IdGenerator keep these PendingIntents
            // distinct rather than matching and replacing earlier ones.
            case AUDIO_SUBMENU_PLAY_AND_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent onEndIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
                        onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", trackIndex);
                        onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.createLoadIntent(this, "Audioplayer_1580782990_fbf2eb3d0e_playlist.json");
                        onEndIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent onEndPendingIntent = PendingIntent.getService(this, requestCode, onEndIntent, 0);
                        if (onEndPendingIntent != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, onEndPendingIntent);
                            } else {
                                Intent startPlayingIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startPlayingIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.uri);
                                startPlayingIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
                                startPlayingIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", onEndPendingIntent);
                                startService(startPlayingIntent);
                            }
                            String name = getAnalyticsEventName();
                            String label = getActivityTitleForAnalytics();
                        } else {
                            int errorResId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Needs a bound cache service; nothing happens otherwise.
            case AUDIO_SUBMENU_PAUSE_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Same rule as play-and-cache, downloadable and not live, but with AUTOPLAY false, so
            // nothing plays when the download ends.
            case AUDIO_SUBMENU_START_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setCancelable(true).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).
                        setOnCancelListener(cancelListener).
                        create();
                break;
            }
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached dialog instead of only hiding it,
                            // so the next request builds and prepares a fresh one.
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Returns early when the dialog is being shown again after it was closed, or
                // before its view exists.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String audioTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(audioTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting defers the scroll until after layout, when the restored
                            // offset can take effect.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // live streams query the stream server, files and assets read the track's own tags
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    // An empty or null result records this URI so the next request
                                    // skips the network, and a usable result clears the record.
                                    lastBadHtml = metadata == null || metadata == TrackMetadata.empty() ? audioItem.uri : null;
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTagsLoaded(final String title, final String album, final String artist, final String year) {
                            // The task fields are cleared right away. The dialog work is posted to
                            // handler so it runs on the main thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // Falls back to the playlist item's title when the tags
                                        // carry none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // Tag-based info has no stream status, so that section is
                                        // blanked and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets live under the playlist folder. Example: folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String src = audioItem.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            String path = dir != null && !"".equals(dir) ? dir + "/" + src : src;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audioplayer_1580782990_fbf2eb3d0e.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No pending item, for example after the progress dialog was restored without one,
                // so the dialog is removed and an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Audioplayer_1580782990_fbf2eb3d0e.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Stream counterpart of the tag listener. Fields are cleared now, and the progress dialog is
     * swapped for the filled info dialog on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Turns stream metadata into dialog text. The title becomes the item title, a blank line and
     * the stream title, and status lists online state, current and unique listeners, peak, maximum
     * and bitrate, each on its own line. Artist, album and year are blanked so their sections
     * hide. Metadata that is null or == TrackMetadata.empty() leaves only the item title and
     * description.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String status;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                    audioItem.title + nl + nl + metadata.getStreamTitle() : audioItem.title;
            status = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(nl).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(nl).append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(nl).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        String name = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Group ids for the playback and cache context actions. They differ from the 1 to 4 and 6 used
     * for sound, share and info entries, so onContextItemSelected can switch on the group alone.
     */
    private final int AUDIO_SUBMENU_GOTO = 14;
    private final int AUDIO_SUBMENU_PLAY = 15;
    private final int AUDIO_SUBMENU_PAUSE = 16;
    private final int AUDIO_SUBMENU_STOP = 17;
    private final int AUDIO_SUBMENU_RESTART = 18;
    private final int AUDIO_SUBMENU_DELETE_CACHE = 19;
    private final int AUDIO_SUBMENU_PLAY_AND_CACHE = 11;
    private final int AUDIO_SUBMENU_PAUSE_DOWNLOAD = 13;
    private final int AUDIO_SUBMENU_START_DOWNLOAD = 12;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * On connect, refreshes the UI and starts the pause blink if the service is paused on this
     * list. It then settles which playlist object to use and runs any pending auto-play. A
     * matching non-empty service list replaces the local one, keeping its index and state. An
     * empty or null service list receives the local playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        // After this assignment both sides share one Playlist instance, so later
                        // local changes such as shuffle act on the list the service plays.
                        playlist = audioPlaylist;
                        audioService.startFlags = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startFlags = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Sets the playlist cursor, then asks the service to PLAY the index. It needs both an adapter
     * row at pos and a service reference. When the service is no longer bound, it binds with the
     * same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getTrack(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startFlags = 0;
            audioService.setAutoStart(false);
            final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", pos);
            startService(i);
            // Cleared so setTrackTitleText looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE); // serviceBound set true here once connection is made
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * On connect, selects "audio_cache.dat" as the active cache and merges this activity's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1580782990_fbf2eb3d0e_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Aligns a newly loaded playlist with what the service is playing before handing it over. If
     * the service's list differs from the current one but still matches pl, the playing track is
     * located in pl, first through the service's own index and otherwise by item, then by URI.
     * Example: the service index is 3 but the playing item sits at 5 in pl, so pl's cursor moves
     * to 5. pl then takes the service's state.
     */
    private void syncPlaylistWithService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.syncState();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.matches(pl)) {
                        // A service list that does not match pl belongs to another playlist, so
                        // nothing is copied and the service keeps its list.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentAudioItem())) {
                        AudioItem currentItem = audioService.getCurrentAudioItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.state = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startFlags = 0;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both install the manager's playlist
     * with the stored modes, sync it with the service and refresh the list. LOADED also saves the
     * list and refreshes the player UI. NOT_LOADED starts an expand, and an ERROR with
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it reflects whether the service held
                // the previous local list or none at all.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the synced list back, so the stored file carries the current index
                    // and state.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startFlags = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1580782990_fbf2eb3d0e_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startFlags = 0;
                    }
                }
                stopRefreshIndicator();
            } else if (!"com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev12180.app159317.Audioplayer_1580782990_fbf2eb3d0e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the controls, and ignores all of them while the service holds
     * another playlist. State changes adjust buttons, title, time and blink, then redraw the list
     * so row highlights follow. Position and now-playing text update their views directly, and an
     * error message replaces the title. TRACK_CHANGED is left to the other broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Pause shows while preparing, so the user can halt a track that is still
                        // loading.
                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeView();
                        // Clears a real title on stop while leaving no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeView();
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
                    int pos = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if (!"com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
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
     * Tells a RINGTONE_SET broadcast from an ERROR broadcast of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean success = "com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = !success && "com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback state,
     * returning whether anything changed. Each loop checks isCancelled so onStop's cancel ends it
     * early. With a player bound it also starts queued downloads and sets playing, streaming and
     * paused marks. Without one it only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1580782990_fbf2eb3d0e activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.canDownload();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentAudioItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(serviceItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses the mark. A DOWNLOADED state
                                // without the mark gains it when the file exists and otherwise
                                // drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once CacheConditions allows it,
                                // provided they are downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the service's playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused. Any other player
                            // state skips the item without marking a change.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that completed with changes and whose activity still
         * has its list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service when it holds this
     * playlist, and otherwise only move the local cursor and redraw. Shuffle toggles with a toast.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own message.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startFlags = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                startService(i);
                String name = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    // The service is not on this list, so only the highlighted row moves and
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-driven for Playlist.next.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }
}

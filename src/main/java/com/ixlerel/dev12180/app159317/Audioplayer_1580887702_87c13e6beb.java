/*
 * Shows one audio playlist with transport controls, a seek bar, shuffle and repeat toggles,
 * per-track context menus and a track-info dialog. Playback runs in AudioService and downloads in
 * AudioCacheService; the activity binds to both in onStart and unbinds in onStop, and keeps the
 * shared playlist field and the audioService reference in step between itself and the player. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager service, which reports back through local broadcasts handled by PlaylistManagerReceiver.
 * Player state changes also come back as local broadcasts, so most screen updates are driven by
 * AudioServiceReceiver rather than by the clicks that caused them.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener for the playlist adapter, so taps on rows and on the control bar end up in
 * methods of this class.
 */
public class Audioplayer_1580887702_87c13e6beb extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether up-navigation to a parent
     * activity is allowed.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar swatch colour, stored by onToolbarSwatchReady and painted onto the music controls
     * bar; it is only updated when the swatch is not -1.
     */
    private int activeColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track string before being replaced.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; while it is null every control action is
     * skipped, so each use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService, not from the connection callback, so it can be
     * true while audioCacheService is still null; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each of these receivers is created and registered in onStart only when the field is null,
     * and unregistered and nulled in onStop, which keeps any receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a running cache scan does not outlive the visible
     * activity.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Root of the track-info layout, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll of the description area, saved across recreation and reset to 0 each time a
     * new track's info is shown.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * parcelable, and onCreate sets a zero playlist max age when one is restored.
     */
    AudioItem pendingItem;
    /**
     * Background task for the current info fetch; the progress dialog's cancel handler and
     * onDestroy cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Page text from the last stream-info fetch whose titles were applied; written in a task
     * callback and read by isNewHtml, and saved across recreation.
     */
    volatile String lastHtml;

    /**
     * True when the track list must be loaded or expanded through the playlist manager service
     * instead of being built directly from resources; onStop and onRestart branch on it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start playing track 0 once both the service and the list are ready;
     * whichever of onServiceConnected or refreshList acts on it clears it.
     */
    private boolean resumeAutoPlay;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the colour has not been looked up yet; onCreate fills it from AppInfo and the share
     * actions pass it when asking for the app title.
     */
    int appColor = -1;
    /**
     * Permission flow state: type 1, 2 or 3 stands for ringtone, notification or alarm, and the
     * position is the track index; -1 in either means nothing is pending, and every exit path of
     * the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholder tints, replaced by applyToolbarTheme during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Refresh action item, non-null only while the options menu includes it; refreshing records a
     * spinner request made before the item existed, and needRefresh decides whether the item is
     * kept in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean needRefresh;

    /**
     * The list shown here; when the service already holds the same playlist this field is switched
     * to the service's object so both share the current index and playback state.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility the blinker will give the current-time label on its next tick.
     */
    private boolean labelVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track-info
     * results use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index to start once playback is possible, read from the launching intent's
     * AutoPlayTrack extra on first creation only; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is on screen; saved across recreation so the dialog's
     * fields are refilled, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Player connection: keeps the activity's playlist and the service's playlist consistent as
     * soon as the service becomes available, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef; code below still checks
            // audioService for null before using it.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons up to date with whatever the service
            // was already doing before this activity bound.
            updateControls();
            // A paused track on this playlist is shown by blinking the current-time label, the
            // same cue the Paused broadcast starts.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            // An empty service gets this activity's list with auto-play off; if the service
            // already holds the same playlist, the activity adopts the service's object so current
            // index and state match what is playing, and the adapter is pointed at it too. A
            // service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the launching intent wins over the resume flag; both
                // flags are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else
                if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }

            // The indicators are redrawn after the service is known because getRepeatMode and
            // getShuffleMode can fall back to the service's defaults.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: once the cache service is bound, it is pointed at its shared cache file
     * and then given this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, so the following call with the
            // activity-specific file name runs against it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1580887702_87c13e6beb_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is dropped with the connection so nothing keeps using a loader tied to
            // the lost service.
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; stopTitleBlink stops
     * it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service for its position about once a second and mirrors it on the seek bar and
     * current-time label; it reposts itself only while the service reports playing, so a pause or
     * stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report, so the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Runs the storage-permission step of setting a ringtone, notification or alarm sound. The
     * type and position are stored first because the request may finish in
     * onRequestPermissionsResult or in the rationale dialog's callbacks. Example: type 2 for track
     * 5 with permission already granted calls setAsSound(5, TYPE_NOTIFICATION) at once and clears
     * the pending fields.
     */
    private void requestSoundWithPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees an explanation first
            // and the request is only made after OK; Cancel, dismissal or any other button clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audioplayer_1580887702_87c13e6beb.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Request code equals the type (1, 2 or 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted, so the sound is set now; a type other than 1 to 3
            // does nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display name for error toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * True only when the service exists, this activity has a list, and the service's list is the
     * same playlist; most controls and broadcasts are ignored when it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream, and the device can take a ringtone; only then does it
     * start SetRingtoneService with the item, the playlist folder and the sound type. Each failed
     * check shows its own toast, and the service reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int type) {
        AudioItem item = null;
        if (hasExternalStorage()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone radio; notification and alarm sounds are allowed
                        // on devices without one.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so read-only or missing storage
     * blocks setting sounds.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no separate system-settings write grant, so this is always true
     * there; from API 23 the user must have allowed it in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to allow system-settings writes before a sound can be set. After OK it opens
     * the system screen for this package with request code 50, and onActivityResult checks the
     * grant again and continues into requestSoundWithPermission with the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly; it must
                        // name this app's package.
                        intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Builds an OK/Cancel confirmation; dismissal by back or outside touch goes to the cancel
     * listener instead of the button listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // the same listener handles both dialog buttons
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Ends an info fetch: the pending fields are cleared so a recreation does not restart it, then
     * on the handler's thread the progress dialog is removed, the text fields are filled, the
     * scroll is reset to the top, and dialog 2 is shown, whose onPrepareDialog copies the fields
     * into its views.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that dialog 2 displays. With metadata, the title gets the metadata
     * description after a blank line, and a five-line status block is built: online or offline,
     * current and total listeners, peak, maximum and bitrate. Example: online 1, listeners 3 of
     * 10, peak 7, max 50, bitrate 128 gives those five lines in that order. Artist, album and year
     * are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String statusSource = "";
        // The empty case is detected by reference against what TrackMetadata.empty() returns as
        // well as by null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String NL = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0)
                infoTitle = item.title + NL + NL + metadata.getDescription();
            else
                infoTitle = item.title;
            // A non-zero online value picks the online status string; zero picks the offline one.
            statusSource = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + NL +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
        }
        infoShoutcast = statusSource;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Milliseconds to display text, delegated to TimeFormatter; both the seek bar and the time
     * labels use milliseconds.
     */
    private static String formatTime(int msec) {
        return TimeFormatter.format(msec);
    }

    /**
     * SHUFFLE only switches the tint to active and keeps the current drawable; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode, and shows the optional toast; a null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to shuffle reorders the activity's list immediately; switching back only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it does not have the same tracks as
                // the activity's list, or when the activity has no list at all.
                boolean newList = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;
                if (newList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back
        // with valueOf, so renaming an enum constant makes an already saved value throw on the
        // next read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint; ALL_TRACKS uses the normal
     * repeat drawable with the active tint; OFF and any other value use the normal drawable with
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's list, then redraws,
     * stores the enum name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Passes the list to the playlist manager through its static setCurrentPlaylist before
     * starting the SAVE request, because the intent carries only the file name; the save result
     * comes back as PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.SAVE", null, this, Audioplayer_1580887702_87c13e6beb_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580887702_87c13e6beb_playlist.json");
        Audioplayer_1580887702_87c13e6beb_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the effective modes, which come from preferences first and then
     * from the list or the service.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when the service is playing and it is playing this playlist;
     * playback of another list shows the play button. Views are looked up lazily because onStop
     * clears some cached references.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Always returns audio_event: the lower-cased word followed by the suffix.
     */
    private static String getEventName() {
        String ts = "Audio".toLowerCase();
        return ts + "_event";
    }

    /**
     * Builds share text for a track. With a title and extra fields: title (artist, album,
     * details), leaving out empty parts. Example: title Song, artist A, no album, details Live
     * gives Song (A, Live). Remote items add a space and the item's uri. With no title the uri
     * alone is used. The result is wrapped in the listening_to string unless it is empty, in which
     * case the empty string is returned so callers can fall back to the app title.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String extra = item.details;
                boolean hasLiner = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasExtra = extra != null && extra.length() > 0;
                if (hasLiner || hasAlbum || hasExtra) {
                    text = item.title + " (";
                    if (hasLiner) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasExtra) {
                            text += ", " + extra;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasExtra) {
                            text += ", " + extra;
                        }
                    } else if (hasExtra) {
                        text += extra;
                    }
                    text += ")";
                } else {
                    text = item.title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        if (text.length() == 0)
            return text;
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is kept in refreshing, and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            // remembered until the refresh menu item exists
            refreshing = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the deferred request, so a
     * stopped refresh is not replayed by the next menu creation.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it can still be
     * saved and later compared against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is cached after the first lookup; unlike titleView and seekBar, onStop does not
     * clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also looks up the seek bar if onStop cleared it, so a Stopped broadcast right after a
     * restart still resets it.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * False whenever the cache service is unbound or the path is null or empty; otherwise it
     * checks the file on disk, so it does I/O and is called from the background cache task.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Moves the list cursor to the position, then, if the adapter yields an item and the service
     * exists, hands the service this list with auto-play off and sends a play request carrying the
     * track index. Without an item or a service, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // If the connection is not up yet the same play intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                updateControls();
        }
    }

    @Override
    public void onTrackSelected(int trackNum) {
        // Negative positions, which the adapter may report for rows without a track, are ignored.
        if (trackNum < 0) return;

        playTrack(trackNum);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; unknown ids fall through without effect.
        if (view == null) return;

        int id = view.getId();
        // Play hands the service this list again and starts at the list's current index, or at 0
        // without a list; the player type extra is always 0 here.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service as start requests; the screen changes when the
            // service broadcasts its new state.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service is playing this list it moves the track; otherwise only the list
            // cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles context menu choices where the group id selects the action and the item id is the
     * track position; an item id of -1 is left to the base class, as are unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        boolean result = true;

        int itemId = menuItem.getGroupId();
        switch (itemId) {
            // Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Sound actions check the settings-write grant first and the storage permission
            // second; both steps carry the type and position so the flow can resume after each
            // screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares plain text; when the track gives no text, the listening_to string with the
            // app title is used instead.
            case 4:
                if (shareEnabled) {
                    Intent textIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = formatTrackText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appColor));
                            }
                            textIntent = new Intent(android.content.Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (textIntent != null) {
                        startActivity(textIntent);
                    }
                }
                break;
            // Download-then-play: builds a PLAY request for this track with the playlist id, the
            // manager prefix, the title and a pending load request, and lets the cache service
            // fire it when the download completes. Only cacheable tracks that are not live streams
            // qualify.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        Intent intent;
                        PendingIntent actionIntent;
                        // Pending intents that differ only in extras are matched by request code,
                        // so a fresh generated id keeps each download's play request separate
                        // instead of reusing an earlier one with old extras.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist sourcePlaylist = playlist;
                        String title = item.title;
                        intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                        if (sourcePlaylist != null) {
                            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580887702_87c13e6beb_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
                        Intent loadingIntent;
                        loadingIntent = Audioplayer_1580887702_87c13e6beb_PlaylistManager.createLoadIntent(this, "Audioplayer_1580887702_87c13e6beb_playlist.json");
                        // The load request gets its own generated request code for the same
                        // reason, so it cannot collide with the play request.
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadingIntent, 0));
                        actionIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        if (actionIntent != null) {
                            // When the cache service is bound the download is queued directly;
                            // otherwise a DOWNLOAD start request carries the same uri, auto-play
                            // flag and pending play request as extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, actionIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri)
                                        .putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true)
                                        .putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.ixlerel.dev12180.app159317.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same checks as above, with auto-play off and no follow-up request.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Deleting goes through the bound service when available, otherwise through a DELETE
            // start request for the same uri.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both groups start the track through playTrack.
            case 14:
            case 15:
                playTrack(position);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            // Stop (17) and pause (16) act only when the chosen row is the current track of the
            // playlist the service is playing; other rows are ignored.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from the beginning: for the track the service is on, it seeks to 0 and
            // clears stored progress; for any other row, only the stored progress is cleared,
            // which needs the cache service. Rows are redrawn only when something changed.
            case 18:
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPosition != -1) {
                        requestSoundWithPermission(pendingPermissionType, pendingPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Decides whether a newly loaded list may replace the one in the service. If the service's
     * list does not match the activity's list, the new list is used only when it is the same
     * playlist as the service's, and its current index is set to the track the service is on; a
     * different playlist leaves the service untouched. Playback state is copied so the new list
     * reflects what the service is doing.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.initialize();
            if (!servicePlaylist.matches(playlist)) {
                if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // isCurrent checks that the service list's current index still points at the
                    // item being played; when it does, that same index is reused in the new list.
                    boolean isCurrent = currentIndex != -1 ? AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) : false;
                    if (!isCurrent) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            // Otherwise the playing item is looked up in the new list, first as an
                            // item and then by uri. Example: the service is playing a track that
                            // sits at index 7 of the new list, so the new list's current index
                            // becomes 7; if neither lookup finds it, the index stays -1 and is not
                            // applied.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                } else
                    return;
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play runs only when the service is active, or when it
     * is paused on another playlist; either way the pending flags are cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580887702_87c13e6beb));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            plAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sends = false;
            if (autoPlayTrack >= 0) {
                sends = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sends)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeAutoPlay = false;
            } else
                if (resumeAutoPlay) {
                    sends = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !sends)) {
                        playTrack(0);
                    }
                    resumeAutoPlay = false;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580887702_87c13e6beb_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not override the id of the inflated root, so the root keeps
            // the id its own layout declares.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1)
            appColor = AppInfo.getAppColor(this);

        Intent intent;
        boolean download = false;
        // Restores everything onSaveInstanceState wrote; a restored pending item means an info
        // fetch was cut short, which later forces a zero playlist max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                download = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on first creation, so a rotation does not repeat the
        // auto-play.
        if ((intent = getIntent()) != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested with LOAD. The max age is
        // 86400000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 when an info dialog or fetch
        // is being restored. A non-expandable playlist is built here from the resource arrays and
        // shown at once.
        if (!Audioplayer_1580887702_87c13e6beb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580887702_87c13e6beb_track_types, R.array.Audioplayer_1580887702_87c13e6beb_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (!showingTrackInfo && !download) ? 86400000L : 0;
                intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.LOAD", null, this, Audioplayer_1580887702_87c13e6beb_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580887702_87c13e6beb_playlist.json");
                intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1580887702_87c13e6beb/playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.
                        withResources(this, R.array.Audioplayer_1580887702_87c13e6beb_track_files, R.array.Audioplayer_1580887702_87c13e6beb_track_titles, R.array.Audioplayer_1580887702_87c13e6beb_track_descriptions, R.array.Audioplayer_1580887702_87c13e6beb_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, only first creation recomputes the flags, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580887702_87c13e6beb_track_types, R.array.Audioplayer_1580887702_87c13e6beb_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1580887702_87c13e6beb_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdContainer);

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colours from the current toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and clears the
                        // pending fields; with no task in flight it does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadingDialog;
            } break;
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog alert = builder.
                        setCancelable(true).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog closed so a later recreation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Preference file shared by every activity using that name, holding the repeat and shuffle
     * modes; the list position uses the per-activity preferences from getPreferences instead. Mode
     * 0 is private.
     */
    private SharedPreferences getPrefs() {
        return (SharedPreferences) getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", 0);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Defaults to OFF when nothing is stored; valueOf throws if a stored name no longer
        // matches an enum constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Resolution order: saved preference, then the list's mode, then the service default, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls to the first fully visible row saved by saveListPosition, or to the top when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        // Saves the first completely visible row, with -1 (no fully visible row) stored as 0,
        // together with the list's playback state and current track.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(0);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while the first connection is still on its way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag comes from bindService's return value, so onStop unbinds even if the
            // connection callback never arrived.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Updates the controls right away from whatever service reference is already held.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed on restart only for playlists handled by the manager.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it after
        // recreation or a playlist reload.
        saveListPosition();
        retained = false;
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the given text is non-null and differs from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean changed = (html != null && !html.equals(lastHtml));
        return changed;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView text;

                    text = (TextView) infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View artistHeading = (View) infoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) infoView.findViewById(R.id.artist_line);
                    text = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View albumHeading = (View) infoView.findViewById(R.id.album_heading);
                    View albumLine = (View) infoView.findViewById(R.id.album_line);
                    text = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View yearHeading = (View) infoView.findViewById(R.id.year_heading);
                    View yearLine = (View) infoView.findViewById(R.id.year_line);
                    text = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = (View) infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View descriptionHeading = (View) infoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) infoView.findViewById(R.id.description_line);
                    text = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after the
                            // text has been laid out; scrolling earlier would be clamped to the
                            // old content height.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is captured in a final local so the task callbacks use this item even
                // if pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are fetched as a page only when isNewHtml reports a change;
                    // otherwise the dialog opens at once with empty metadata.
                    if (item.source.isLiveStream()) {
                        final boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingItem = item;
                            RemoteInfoTask2.Listener listener = new RemoteInfoTask2.Listener() {
                                @Override
                                public void onInfoReady(boolean connected, String html, String url) {
                                    if (connected) {
                                        RemoteStringTask.TrackTitles titles = RemoteInfoTask2.parseShoutcastTitles(html, item, url);
                                        // Parsed titles replace the item's title and artist and
                                        // clear album and details only when they are valid, and
                                        // the page text is remembered in lastHtml; the stream
                                        // status block is parsed in either case.
                                        if (titles != null && titles.valid) {
                                            lastHtml = html;
                                            item.title = titles.realTitle;
                                            item.artist = titles.realArtist;
                                            item.album = "";
                                            item.details = "";
                                        }
                                        TrackMetadata metadata = RemoteInfoTask2.parseShoutcastMetadata(html);
                                        showTrackInfo(item, metadata);
                                    } else {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                }
                            };
                            RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Non-stream tracks use an asset reader for bundled files and a remote
                        // reader otherwise; both report through the same listener.
                        pendingItem = item;
                        RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                            @Override
                            public void onInfoReady(boolean connected, TrackMetadata metadata) {
                                if (connected) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String parent = playlist != null ? playlist.folder : null;
                                // Bundled files are looked up under the playlist folder when it is
                                // set. Example: folder music and uri a.mp3 give the asset path
                                // music/a.mp3.
                                if (parent != null && !"".equals(parent))
                                    path = parent + "/" + path;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending the progress dialog is removed in a posted runnable,
                    // after the current show call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdContainer);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is only read while the dialog is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && infoView != null) {
            View scrollView = (View) infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1580887702_87c13e6beb_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar references are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580887702_87c13e6beb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Redraws the control bar from the service. When the service is on this playlist the seek bar
     * is enabled with the track's duration as its max and the current position, and progress
     * polling starts if playing; otherwise everything is reset to 0:00, no_track and the play
     * button. The seek bar is looked up again on every call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // text is stored, or the stored text is no_track, so texts set by broadcasts
                    // are kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 means no position yet, shown as 0:00; the same applies to a duration of
                    // -1 below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; user drags seek the service
                // only while it is on this playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean isUser) {
                        if (isUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(formatTime(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // Rows are redrawn so no row keeps showing an active state once this playlist is
                // not playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlink() {
        // The label is forced visible after stopping so a stop in mid-blink does not leave it
        // hidden; nothing happens before the label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only a reported phone type of
        // none blocks the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentAllowed(this, "material");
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
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            activeColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(activeColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks active and inactive tints and applies them. With -1 the active tint comes from the
     * toolbar theme, and if no theme is set the previous tint is kept. Play, pause, prev, next,
     * title and times get the active tint; shuffle and repeat start with the inactive tint until
     * refreshIndicators recolours the active ones.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int currentToolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                textColor = ThemeAttrs.getToolbarColor(ThemeAttrs.getThemeFor(this, currentToolbarTheme));
                activeTint = textColor;
            }
        } else {
            activeTint = textColor;
        }

        // The inactive tint equals the active one unless a toolbar theme supplies a separate
        // inactive colour.
        inactiveTint = activeTint;
        int currentToolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeFor(this, currentToolbarTheme), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; otherwise the single cached toast gets the new
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId;
        boolean keep = false;

        itemId = menuItem.getItemId();
        if (itemId == R.id.share) {
            keep = true;
            String text = "";
            // With a current track in the service, the share text uses its title (unless it is
            // no_track) plus the uri for remote items; otherwise it uses the list's current track,
            // and finally the app title.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatTrackText(playlist.getCurrent());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appColor));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else {
            // The shuffle entries leave keep false, so the base class still sees those choices.
            if (itemId == R.id.shuffle_mode_off) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } else
                if (itemId == R.id.shuffle_mode_on) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                } else
                    if (itemId == R.id.repeat_mode_off) {
                        if (playlist != null) {
                            setRepeatMode(Playlist.RepeatMode.OFF, null);
                            keep = true;
                        }
                    } else
                        if (itemId == R.id.repeat_mode_single) {
                            if (playlist != null) {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                keep = true;
                            }
                        } else
                            if (itemId == R.id.repeat_mode_all) {
                                if (playlist != null) {
                                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                    keep = true;
                                }
                            } else
                                if (itemId == R.id.goto_current_track) {
                                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                    keep = true;
                                } else
                                    if (itemId == R.id.stop) {
                                        if (audioService != null) {
                                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                            startService(intent);
                                        }
                                        keep = true;
                                    } else
                                        if (itemId == R.id.refresh) {
                                            // The scroll position is saved first so it can be
                                            // restored after the expanded list replaces the
                                            // current one.
                                            saveListPosition();
                                            expandPlaylist();
                                            String eventName = getEventName();
                                            String activityTitle = getActivityTitleForAnalytics();
                                            keep = true;
                                        }
        }

        return keep || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shufSubmenu = item.getSubMenu();
            if (shufSubmenu != null) {
                shuffleMode = getShuffleMode();
                item = shufSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repSubmenu = item.getSubMenu();
            if (repSubmenu != null) {
                repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }
                item = repSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts an expansion in the playlist manager: a template list with this activity's key, type,
     * modes and class name is passed through the static setter, and the resource array ids travel
     * in the intent, with the result saved to the playlist file afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580887702_87c13e6beb_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1580887702_87c13e6beb/playlist_16";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1580887702_87c13e6beb_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580887702_87c13e6beb_track_files);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580887702_87c13e6beb_track_titles);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580887702_87c13e6beb_track_descriptions);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580887702_87c13e6beb_track_types);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580887702_87c13e6beb_playlist.json");
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Background reconciliation of cache records with files on disk and with the player's state;
     * it returns true when anything changed so onPostExecute can redraw the list. The activity
     * field must be assigned before execute, because doInBackground uses it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audioplayer_1580887702_87c13e6beb activity;

        @Override
        protected final Object doInBackground(Object[] versions)
        {
            Boolean isActive = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    // isPlaying means the service holds this playlist; otherwise the empty item is
                    // used as current, so no row counts as the playing one.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String tag = item.uri;
                            boolean sameAsCurrent = item.isSameTrackAs(currentItem);
                            if (activity.audioCacheService.isCached(tag)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(tag);
                                // Flagged records are unflagged when keeping files is off or the
                                // file is gone; unflagged downloaded records are flagged when the
                                // file is present and reset to NONE when it is not.
                                if (cacheItem.flagged) {
                                    boolean fileExists = keepCached && activity.isCacheFilePresent(cacheItem.uri);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(tag, false);
                                        isActive = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCached && activity.isCacheFilePresent(cacheItem.uri);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(tag, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                                    }
                                    isActive = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are downloaded when auto-download is on, but only
                                // for cacheable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !sameAsCurrent) {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.STOPPED);
                                        isActive = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED when paused.
                            if (isPlaying && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.PLAYING);
                                    }
                                    isActive = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.PAUSED);
                                    isActive = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the flag and downloaded-state reconciliation runs;
                    // records needing no change are skipped with continue and do not mark the scan
                    // as changed.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String tag = item.uri;
                            if (activity.audioCacheService.isCached(tag)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(tag);
                                if (cacheItem.flagged) {
                                    boolean fileExists = keepCached && activity.isCacheFilePresent(cacheItem.uri);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(tag, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = keepCached && activity.isCacheFilePresent(cacheItem.uri);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(tag, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                                    }
                                }
                                isActive = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return isActive;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the scan changed something and was not cancelled.
            Boolean isActive = (Boolean) result;
            if (!isCancelled() && isActive && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the control bar from player broadcasts, ignoring all of them while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf rejects anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets position and buttons and clears the title unless it
                        // already shows no_track.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the full controls to pick up the new duration and
                        // restart progress polling.
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused blinks the time label until another state stops it.
                        startTitleBlink();
                        break;
                }

                // Rows are redrawn after each state change so the active row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else
                    if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                        // Empty text falls back to no_track; while the service is stopped, a
                        // non-empty text replaces the title with a blank unless the title
                        // currently shows no_track.
                        String text = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                        if (text != null && text.length() != 0) {
                            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        } else {
                            text = getString(R.string.no_track);
                        }
                        setTrackTitle(text);
                    } else
                        if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(intentAction)) {
                        } else
                            if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(intentAction)) {
                                // Error messages are shown in the title line; a missing message
                                // leaves the title as it was.
                                String message = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }
    
    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both adopt the manager's list with
     * the stored modes, offer it to the service and redraw; LOADED also saves the list and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the list being replaced; a service with no list counts as
                // playing this one.
                boolean isPlayingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audioplayer_1580887702_87c13e6beb_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    // The stored user modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    refreshIndicators();

                    savePlaylist();
                    // When the service was on the old version of this list it gets the new object
                    // directly, even where applyPlaylistToService kept its own list.
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Restores the paused blink that updateControls does not start on its own.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audioplayer_1580887702_87c13e6beb_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    refreshIndicators();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returns no list.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580887702_87c13e6beb.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, as valueOf rejects other
                    // values; only expansion errors stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}

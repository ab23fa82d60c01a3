/*
 * Shows a playlist of audio tracks and keeps the on-screen player controls in step with a bound
 * playback service and a bound cache service. On creation the playlist is either built at once
 * from resource arrays or requested from a playlist manager service, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. Play, pause, seek and skip commands go to
 * the audio service as intents, and its state, position and title changes come back as broadcasts
 * to AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes are stored in shared preferences and applied to both the local and the
 * service playlist. Track context menus set sounds after permission steps, share text, show track
 * info fetched by background tasks and drive cache downloads. Service binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * Handles clicks on its own control buttons, and receives row clicks and context-menu creation
 * from PlaylistAdapter, which is built with this activity as both listeners.
 */
public class Audioplayer_1580957077_b2ac03f61a
    extends AndromoActivity
    implements View.OnClickListener
               , PlaylistAdapter.OnTrackClickListener
               , PlaylistAdapter.TrackMenuListener
{
    /**
     * One file name is passed to the playlist manager for LOAD, SAVE and EXPAND and to the reload
     * intent built for "play locally", so a later load reads what an earlier save or expand wrote.
     */
    private static final String FILENAME_PLAYLIST = "Audioplayer_1580957077_b2ac03f61a_playlist.json";

    /**
     * The same key is given to PlaylistExpander when the list is built from resources and when it
     * is expanded by the manager, so both paths describe the same playlist.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1580957077_b2ac03f61a/playlist_19";

    /**
     * Ids for the legacy managed dialogs; showDialog and removeDialog take them, and
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed on one
     * side only would silently lose that value after recreation.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent for
     * the "material" style is available.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from a supplied toolbar swatch; also used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it, and share actions use
     * it for the fallback text when no track text can be built.
     */
    int appNameRes = -1;

    /**
     * Track-info dialog contents. showTrackInfo or a fetch listener fills them,
     * onSaveInstanceState keeps them across recreation, and onPrepareDialog hides each section
     * whose field is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text put in the title view, recorded even when the view is missing, so it survives
     * recreation and can be compared with the no_track string before being replaced.
     */
    private String statusText;

    /**
     * Item whose info is being fetched; non-null only while the progress dialog is pending. It is
     * saved as a parcelable so a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem trackInfoItem;

    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry only for playlists the manager can expand; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resources describe a playlist that must be loaded or expanded by the
     * manager; also decides whether onStop saves the list and onRestart resumes ads.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Running info fetch, if any; cancelled when the progress dialog is cancelled and in onDestroy
     * so a late result does not open a dialog.
     */
    TrackInfoTask trackInfoTask;

    // Location of a stream whose info page could not be used, so it is not fetched again.
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null only while registered: onStart registers only when the field is
     * null and onStop unregisters and clears it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When true, the first track is played once the service and the playlist are both ready, and
     * the flag is then cleared; onCreate starts it false.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over its non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built, or when the refresh entry was removed; the refresh
     * spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * This activity's playlist. When it matches the service's playlist the service instance is
     * adopted, so both then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connection; null before that and after onDestroy, so every use is
     * guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheRequest;
    /**
     * Cancelled and cleared in onStop so no cache reconciliation runs while the activity is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 in both means no pending sound request. They carry the chosen type and row across the
     * rationale dialog, the permission request and the write-settings screen, and are cleared when
     * the request ends or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;

    /**
     * One reused toast, so a new message replaces the text of the showing one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors: accentColor tints active controls and text, dimColor tints
     * inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * audioServiceBound is set on connection; serviceBinding marks a bind that has been requested.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * Feature switches: the first three decide which context-menu entries onCreateTrackContextMenu
     * adds, and shareInActionBar keeps the share menu item as an action instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Toggled on every blink tick so the current-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity, so runnables posted from fetch-task callbacks run on the thread
     * that owns the views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * played once the service and playlist are ready and reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * All service and playlist broadcasts are received through this in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * On connection, takes the service out of the binder, refreshes the controls, and reconciles
     * the activity's playlist with the one the service holds before handling a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef may no longer hold the service, so audioService can be null here; each
            // later use checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect what the
            // service is already playing.
            refreshPlayerUi();

            // Once we have the service instance, we can reset the UI.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service paused on this playlist makes the time label blink at once, as the
                // Paused broadcast would.
                startBlinking();
            }

            // An empty service receives this playlist without auto-start. A service whose list
            // matches ours keeps its own instance, which the activity and adapter adopt so its
            // current index and status stay shared. A service playing some other list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service instance keeps one playlist object, so index changes
                    // made by the service show in the list.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index takes precedence over a pending refresh, and both
                // flags are cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored modes, which may differ from those the service had.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection, makes the shared audio cache file current and folds this activity's own cache
     * file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache name comes first so the merge below has a target to merge into.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audioplayer_1580957077_b2ac03f61a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlinking and
     * stopBlinking drive it while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and the time label. It reposts itself every 1000
     * ms only while the service plays, so it stops on pause and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat progress update every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies the shuffle mode to the local and the service playlist, updates the icon, stores the
     * mode under PLAYLIST_MODE for getEffectiveShuffleMode, and shows msg as a toast when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when it is not the local list;
                // shuffling the same list twice would reorder it a second time.
                if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so a getEffectiveShuffleMode call right after already sees
        // the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toggle button shows a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon, and stores the
     * mode under REPEAT_MODE, which getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The icon is updated even without a service or playlist, since the stored mode is what
        // later lookups use.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds "title (album, artist, year) location" and skips any missing part. For example, title
     * "Song", artist "B" and year "1999" give "Song (B, 1999)". An item with no title uses its
     * location alone. A non-empty result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowText = "";
        if (currentItem != null) {
            String currentTitle = currentItem.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With album "A" and year "1999" but no artist, this yields "Song (A, 1999)"; with
                // none of the three, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";
                    if (hasAlbum) {
                        currentTitle += album;
                        if (hasArtist) {
                            currentTitle += ", " + artist;
                        }
                        if (hasYear) {
                            currentTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        currentTitle += artist;
                        if (hasYear) {
                            currentTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        currentTitle += year;
                    }
                    currentTitle += ")";
                }
                if (currentItem.hasLocation()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += currentItem.location;
                }
                nowText = currentTitle;
            } else {
                String location = currentItem.location;
                if (location != null && location.length() > 0) {
                    nowText = currentItem.location;
                }
            }
        }
        // An empty result is returned unformatted so callers can tell it apart and fall back to
        // the app name.
        if (nowText.length() == 0) {
            return nowText;
        }
        return getString(R.string.listening_to, nowText);
    }

    // Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    // Ringtone types passed to the service: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
    private void setSoundWithPermission(int reqType, int itemIndex) {
        // The request is remembered before any dialog so the permission result and the
        // write-settings return can continue it with the same row.
        pendingRequestType = reqType;
        pendingItemIndex = itemIndex;

        // Storage write permission is required before SetRingtoneService is started; without it
        // the flow asks first and continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when a rationale is due: OK requests the permission using the request type
                // as request code, and any other button or cancel drops the pending request.
                DialogInterface.OnClickListener dionocl = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1580957077_b2ac03f61a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User cancelled. We don't have permission.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener doncl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled. We don't have permission.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dionocl, doncl);
            } else {
                // No explanation needed, we may request the permission immediately.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqType);
            }
        } else {
            // Permission has already been granted
            switch (reqType) {
                // Request type 3 maps to service type 4; types 1 and 2 pass through unchanged.
                case 1: { // set ringtone
                    startSetRingtoneService(itemIndex, 1);
                    break;
                }

                case 2: { // set notification
                    startSetRingtoneService(itemIndex, 2);
                    break;
                }

                case 3: { // set alarm
                    startSetRingtoneService(itemIndex, 4);
                    break;
                }
            }
            // reset pending
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Called from live-stream fetch callbacks. It clears the task and item at once, then posts to
     * the handler, which removes the progress dialog, fills the info fields from the stream
     * metadata and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String details = "";

                    // The comparison is by reference: only the shared empty() instance is treated
                    // as no metadata, and then only the title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String statusText = (metadata.online != 0) ? getString(R.string.metadata_status_online)
                                                                    : getString(R.string.metadata_status_offline);
                        details += (statusText + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate));

                        // A non-empty stream title is appended after a blank line; for item title
                        // "Radio" and stream title "X - Y" the result is "Radio", two line
                        // separators, then "X - Y".
                        title = item.title;
                        String streamTitle = metadata.getStreamTitle();
                        if (streamTitle.length() > 0) {
                            title += newline + newline + streamTitle;
                        }
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = details;
                    // Stream items have no album, artist or year, so those sections are hidden;
                    // the scroll resets to the top for a new dialog.
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only when this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.location);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent color in SHUFFLE mode; SEQUENTIAL and any other
     * mode set the shuffle drawable and the dim color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Picks the repeat drawable and tint: ONE_TRACK uses the repeat-one drawable in the accent
     * color, ALL_TRACKS the plain drawable in the accent color, OFF and any other mode the plain
     * drawable in the dim color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or
     * outside touches reach the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener ocl,
                                   DialogInterface.OnCancelListener oncl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog confirmDlg = builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, ocl)
                .setNegativeButton(android.R.string.cancel, ocl)
                .setOnCancelListener(oncl)
                .create();
        confirmDlg.show();
    }

    // Returns true unless this location was already found to be bad in a previous request.
    private boolean isNewHtml(String html) {
        // A null location also gives false, so a live stream without a location skips the remote
        // fetch and gets the bare info dialog.
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks that
     * the file at the service-mapped cache path exists.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getCachePath(filePath)).exists();
    }

    /**
     * Shows the pause button only when play is requested and the service is playing this
     * activity's playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean playing = play && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null and empty messages are ignored; the toast is created with empty text once and then
     * reused.
     */
    void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Opens a confirm dialog whose OK starts the system write-settings screen for this package;
     * onActivityResult continues the pending request when the permission was granted.
     */
    private void setSoundWithSettingsPermission(int reqType,
                                                int itemIndex) {
        pendingRequestType = reqType;
        pendingItemIndex = itemIndex;

        // Any button other than OK, and cancel below, drops the pending request so a later
        // settings return does not act on it.
        DialogInterface.OnClickListener dionocl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        // User cancelled. We don't have permission.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener doncl = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled. We don't have permission.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dionocl, doncl);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * It returns early when the service plays a different list that does not match the new one, so
     * unrelated playback is left alone.
     */
    private void updatePlayList(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before comparing lists so the comparisons below see a synced state.
                Playlist.sync();
                // When the service already holds the activity's own instance, no index search is
                // needed and only the status is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its own entry at that index is the current
                    // track. Otherwise, for example index -1 with a current item, the new list is
                    // searched by item and then by location string.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(idx),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Find index of current track
                            idx = newPlaylist.indexOf(current);
                            if (idx == -1) {
                                // Try again with location string
                                idx = newPlaylist.indexOf(current.location);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index not found stays -1 and is not set, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The status follows the service state, so the list shows whether its track is
                // playing, paused or stopped.
                newPlaylist.status = audioService.getState();
            }
            // Reached also when the service had no playlist, so a new list is given to an empty
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the view up lazily; onStop does not clear this view, so one lookup serves the whole
     * activity life.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets accentColor and dimColor and tints the control views with them. -1 means no color was
     * supplied, so the accent comes from the toolbar theme's title color.
     */
    private void applyThemeColors(int suppliedSwatchColor) {
        if (suppliedSwatchColor == -1) {
            int themeAttrId = ThemeAttrs.getThemeAttrId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                accentColor = ThemeAttrs.getTitleColor(ThemeAttrs.resolveThemeRef(this, themeAttrId));
            }
        } else {
            accentColor = suppliedSwatchColor;
        }

        // Without a toolbar theme attribute, the dim color equals the accent color; otherwise it
        // blends the theme with the accent.
        dimColor = accentColor;
        int themeAttrId = ThemeAttrs.getThemeAttrId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            dimColor = ThemeAttrs.blend(
                    ThemeAttrs.resolveThemeRef(this, themeAttrId), accentColor);
        }

        // Play, pause, prev and next icons and both time labels take the accent; shuffle and
        // repeat take the dim color until their update methods change it.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for the playlist item at itemIndex. It refuses with a toast when
     * external storage is not mounted, there is no playlist or item, the item is a live stream, or
     * a ringtone is asked for on a device without telephony.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // The toast names the sound type through getSoundTypeLabel, for example type 4
                    // gives the alarm_sound text.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        // Only type 1, ringtone, needs telephony; notification and alarm sounds
                        // pass.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder travels with the item because an item's location can be relative
                    // to the playlist folder.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily; the blinker and stopBlinking use the same field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes pos current, hands the playlist to the service without auto-start and sends a play
     * intent with the track index. Without a bound connection it binds with that same intent, and
     * the connection then refreshes the controls.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The item comes from the adapter, which shows the same playlist; without an adapter or
        // service only the current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", pos);
            startService(serviceIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps service types 4, 1 and 2 to their labels; any other value throws. The callers shown
     * pass only those three types.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 4: {
                return getString(R.string.alarm_sound);
            }

            case 1: {
                return getString(R.string.ringtone);
            }

            case 2: {
                return getString(R.string.notification_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
     * text.
     */
    private void setTrackTitleText(String title) {
        // Updated before the view so the saved state matches what is shown.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty automatic playlist with the current modes, sets it as the manager's current
     * playlist, then starts the manager's EXPAND action with the track resource arrays. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast that stops the spinner.
     */
    private void expandPlaylist() {
        // Get an intent for the manager which will expand the Playlist.
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1580957077_b2ac03f61a_PlaylistManager.class);

        // Carries the stored shuffle and repeat modes so the expanded list starts in the modes the
        // user chose.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_KEY;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.playlistId = getClass().getName();
        // Set before startService so the manager expands this list and not an older one.
        Audioplayer_1580957077_b2ac03f61a_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1580957077_b2ac03f61a_track_files);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1580957077_b2ac03f61a_track_titles);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1580957077_b2ac03f61a_track_descriptions);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1580957077_b2ac03f61a_track_types);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Asks the manager to save after expanding, so the next LOAD finds the file.
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Set spinning icon for progress
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter the first time, otherwise swaps its playlist, then restores the saved
     * scroll. With a service it plays a requested auto-play track or the first track, but only
     * when that does not interrupt other playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as both click and menu listener and the row layout for
        // this player.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1580957077_b2ac03f61a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reloaded list returns to the saved first visible row.
        restoreListScroll();

        // Without a playlist or service, autoPlayTrack and refreshPending stay set so the service
        // connection can act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingCurrentPlaylist = playlist.matches(servicePlaylist);
            // && binds before ||: play when the service is loading, or when it is paused on some
            // other list; for example a service paused on its own matching list keeps its
            // position.
            if (audioService.isLoading() || audioService.isPaused() && !playingCurrentPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            refreshPending = false;
        } else if (refreshPending) {
            // Same rule as above, starting from track 0; the flag is cleared even when nothing was
            // played.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingCurrentPlaylist = playlist.matches(servicePlaylist);
            if (audioService.isLoading() || audioService.isPaused() && !playingCurrentPlaylist) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Shared by name, so shuffle and repeat modes persist across launches, unlike the list scroll
     * kept in this activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode; the playlist, service and OFF are used only when no
     * preferences object is available. An unset preference reads as OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode gives null only when getPrefs does, so with preferences this branch
        // is skipped.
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

    /**
     * Same order as for repeat: stored mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws on a name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", defaultName);
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defaultName);
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist status and current track when
     * there is a playlist, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list, is stored as 0 so restoreListScroll gets a
            // valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playlist.status is read unguarded, so it must be non-null whenever a
                        // playlist exists.
                        editor.putString("playerState", playlist.status.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at 0:00, looking the seek bar up if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares by matches rather than identity, so a service holding an equivalent copy still
     * counts as playing this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no separate write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Used when playback is paused on this playlist; stopBlinking undoes it.
     */
    private void startBlinking() {
        if (blinker != null) {
            // Start the timer that blinks the playtime view
            blinker.start();
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner by expanding the refresh action view; with no menu item yet it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgressAfterReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressAfterReady = false;
        } else {
            startProgressAfterReady = true;
        }
        startProgressWhenReady = startProgressAfterReady;
    }

    /**
     * Also clears the pending request so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist it enables
     * seeking, shows duration, position and title and restarts the 1 s updater while playing.
     * Otherwise it shows an idle player and refreshes the list.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // A service with no track keeps the bar at 0 and the other labels unchanged.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or the no_track text is, so a
                    // stream's now-playing text is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }

                    // -1 means no position yet; for example position 65000 shows the time
                    // formatted from it, and -1 shows 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the updater chain; it ends by itself once playback stops.
                    if (audioService.isPlaying()) {
                        // Repeat progress update every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek: setProgress calls from the updater arrive with fromUser
                // false, so they do not feed back into seekTo.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // The label follows the drag even when the service is playing another
                        // list, but the service seeks only for this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: seek disabled, times at 0:00, title no_track, blinking stopped, and
                // rows redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes this playlist the manager's current one, then asks the manager to save it to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.action.SAVE",
                null, Audioplayer_1580957077_b2ac03f61a.this, Audioplayer_1580957077_b2ac03f61a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Set before startService so the manager saves this list.
        Audioplayer_1580957077_b2ac03f61a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing before the time label was looked up, since there is then nothing to restore.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // Pause the timer that blinks the playtime view
            blinker.stop();
            // Leaves the label visible; stopping mid-blink could otherwise leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row clicks start that track through playTrackAt.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and every
     * entry's item id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions leave the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580957077_b2ac03f61a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looks up the "material" parent through the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }

    /**
     * Records that the activity is handing over a non-configuration instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves list scroll and current track on every pause, so restoreListScroll can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int suppliedSwatchColor, int titleTextColor) {
        // A -1 swatch means no color, and the controls bar keeps its background.
        if (suppliedSwatchColor != -1) {
            toolbarColor = suppliedSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The title text color becomes the accent; -1 there makes applyThemeColors derive the
        // accent from the toolbar theme.
        applyThemeColors(titleTextColor);
    }

    // ---------- CALLBACKS ----------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: with the permission granted the pending request
        // continues through the storage-permission step; otherwise it is dropped.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both values must still be set; a cancelled dialog has already cleared them.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; clicks on other views are ignored.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {

            // Hands the playlist to the service and plays its current index, or index 0 without a
            // playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause and stop act only on a connected service.
            case R.id.pause: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // When the service plays this list it skips back; otherwise only the local current
            // index moves and the rows redraw to show it.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // No playback starts; the next play uses this index.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same rule as prev, advancing with a MANUAL reason.
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
            case R.id.indicator_shuffle: {
                // Toggle shuffle
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles the stored mode: ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, OFF to
            // ONE_TRACK.
            case R.id.indicator_repeat: {
                // Cycle repeat mode
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Routes a track menu entry by group id; the item id is the row position set when the menu was
     * created.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An id of -1 carries no row, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // A ringtone first needs the write-settings permission, then storage permission;
            // without settings access the user is sent to the settings screen first.
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        setSoundWithSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case 2: { // notification
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        setSoundWithSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case 3: { // alarm
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        setSoundWithSettingsPermission(3, index);
                    }
                }
                return true;
            }

            // Shares the item's now-playing text, or a listening-to line with the app name when
            // none can be built.
            case 4: { // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(index);
                        if (itemToShare != null) {
                            // buildNowPlayingText formats a non-empty text through
                            // listening_to. The app-name fallback applies when it is empty.
                            String nowText = buildNowPlayingText(itemToShare);
                            if (nowText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameRes);
                                nowText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Only remote, non-live items can be played locally. A play intent plus a pending
            // reload of the playlist file is wrapped in a PendingIntent that the cache service
            // fires after the download finishes.
            case 11: { // play locally
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        // Fresh request codes make each PendingIntent distinct, so a new request
                        // does not replace an earlier one still waiting.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlistToPlay = playlist;
                        final String pendingTitle = audioItem.title;
                        // Carries the playlist id and manager prefix so the playback side can find
                        // the playlist the download belongs to.
                        final Intent i = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY",
                                null, this, AudioService.class);
                        i.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", index);
                        i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID",
                                    playlistToPlay.playlistId);
                        }
                        i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1580957077_b2ac03f61a_PlaylistManager.getActionPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            i.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", pendingTitle);
                        }

                        // The reload PendingIntent loads the playlist file, for cases where the
                        // list must be read again before playing.
                        Intent loadIntent = Audioplayer_1580957077_b2ac03f61a_PlaylistManager.buildLoadIntent(this,
                                FILENAME_PLAYLIST);
                        PendingIntent loadPi = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent,0);
                        i.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", loadPi);

                        PendingIntent playPi = PendingIntent.getService(this,
                                requestCode, i,0);
                        // Without a PendingIntent no download starts and a toast reports the
                        // failure.
                        if (playPi != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent carries the location, auto-play flag and play
                            // intent.
                            if (cacheService != null) {
                                final String fromUri = audioItem.location;
                                final boolean noProgress = false;
                                final boolean autoPlay = true;
                                cacheService.enqueueDownload(fromUri, noProgress, autoPlay, playPi);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI",
                                        audioItem.location);
                                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT",
                                        playPi);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Downloads only remote, non-live items into the cache, without auto-play.
            case 12: { // download (cache)
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.location);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI",
                                    audioItem.location);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Needs the bound cache service; with it unbound nothing is cancelled.
            case 13: { // cancel download (cache)
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.location);
                    }
                }
                return true;
            }
            // Both entries start playing the row through playTrackAt.
            case 14: // pause download
            case 15: { // resume download
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the row is the current item of the list the service is playing.
            case 16: { // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentItem(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentItem(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            // For the playing row it seeks to 0 and clears the stored progress; for another row
            // only the stored progress is cleared, which needs the cache service. Rows redraw only
            // when something was reset.
            case 18: { // start over
                boolean startOver = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentItem(index);
                    if (isCurrentlyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getLocation(index), 0);
                        }
                        startOver = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getLocation(index), 0);
                        startOver = true;
                    }

                    if (startOver) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or by a DELETE intent when
            // unbound.
            case 19: { // delete download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.location);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI",
                                    audioItem.location);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything registers or sends local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580957077_b2ac03f61a_activity_title);

        // Inflates the music controls from a stub; NO_ID keeps the inflated layout's own view ids,
        // so the lookups below find the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick.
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

        ImageButton prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }

        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }

        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // The layout manager is kept because list scroll is saved and restored through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when track info was being shown or fetched before recreation
        boolean trackInfoPending;
        // Restores track-info state; a saved fetch item also marks info as pending, which later
        // disables the playlist age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            // Non-null only if a fetch was in progress when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when no scroll offset was saved.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores the spinner request and menu flags so the recreated menu matches the old
            // one.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from the file by the manager,
        // while a fixed one is built at once from resources. When the manager is busy, its result
        // arrives later as a broadcast.
        if (!Audioplayer_1580957077_b2ac03f61a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1580957077_b2ac03f61a_track_types,
                    R.array.Audioplayer_1580957077_b2ac03f61a_track_files);
            // The refresh entry appears only for expandable playlists.
            if (playlistExpandable) {
                needRefreshAction = true; // enables refresh action for list of episodes
                // Cached playlist is reused for a day unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // triggers an expansion.
                Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1580957077_b2ac03f61a_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                        FILENAME_PLAYLIST);
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // A fixed playlist is built on the spot from the four track resource arrays with
                // the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_files,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_titles,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_descriptions,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_types);
                withResources.type = Playlist.PlaylistType.AUTOMATIC;
                withResources.shuffleMode = getEffectiveShuffleMode();
                withResources.repeatMode = getEffectiveRepeatMode();
                withResources.playlistId = getClass().getName();
                // The class name as playlist id ties the playlist to this screen.
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle; on a fresh start they are computed
            // from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_types,
                        R.array.Audioplayer_1580957077_b2ac03f61a_track_files);
            }
            // Shows the spinner if the manager is still expanding a list.
            if (Audioplayer_1580957077_b2ac03f61a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog while track info is
     * fetched, and an info dialog around the inflated track-info view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Cancelling stops a running fetch and removes the dialog, so the next request creates
            // it anew.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Make sure the task is cancelled if it's running
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            // The view is kept in a field so onPrepareDialog can fill it each time the dialog is
            // shown.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder infoDlg = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = infoDlg.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an action when enabled, and keeps the refresh
     * entry only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share is set to show as an action and gets the share icon.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
       }

        // A spinner requested before the menu existed starts now that the refresh item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call finishes the menu; its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and stops the blinker; unbinding and receiver removal happen in
     * onStop.
     */
    @Override
    public void onDestroy() {

        // Stop AsyncTask that is getting track info, if necessary
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Cleared so no callback arriving later uses the service.
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the list position before the expansion replaces the list.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1580957077_b2ac03f61a.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shares the service's current title and location, or text built from the playlist's
            // current item, or a listening-to line with the app name.
            case R.id.share: {
                String nowText = "";
                // For title "Song" and location "u" the text is the listening_to format of "Song"
                // followed by " u"; the location is appended outside the formatted part.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The location is added even when the title was empty or no_track.
                    if (currentItem != null && currentItem.hasLocation()) {
                        if (nowText.length() > 0) {
                            nowText += " ";
                        }
                        nowText += currentItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track, and only if the playlist has a
                    // current index.
                    nowText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameRes);
                    nowText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Menu choices change the mode without a toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat choices need a playlist; without one they go unhandled to the base class.
            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the track-info view before showing it, or starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill if the dialog was dismissed or the view is not built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Track title
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            // Artist, album, year, stream details and description follow one pattern: heading,
            // divider and text are shown with a non-empty value and hidden otherwise.
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            // Album
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            // Year
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // Shoutcast
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            // Description
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored with post, after layout, so the saved offset is
                    // applied once the description text has its height.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Fetch dispatch: live streams go to RemoteInfoTask2 unless their location already
            // failed, bundled assets to AssetInfoTask, anything else to RemoteInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live-stream results go through showTrackInfo, which posts its UI work to the
                // handler.
                if (item.source.isLiveStream()) {
                    // A location that failed before is not fetched again; the dialog shows without
                    // stream details.
                    if (isNewHtml(item.location)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onInfoFailed(String location, int errorCode) {
                                // Recorded before showing so a repeat request skips the failing
                                // location.
                                lastBadHtml = location;
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                            @Override
                            public void onInfoReady(AudioItem infoItem, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Stored as trackInfoTask so cancel and onDestroy can stop it.
                        RemoteInfoTask2 currentTask = new RemoteInfoTask2(listener);
                        trackInfoTask = currentTask;
                        currentTask.execute(new String[]{item.location});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Non-stream fetch: the listener posts to the handler because task callbacks may
                // not arrive on the thread that owns the dialogs.
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onInfoFailed(String location, int errorCode) {
                        // On failure the progress dialog closes and no info dialog opens.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                }
                            });
                        }
                    }

                    @Override
                    public void onInfoReady(AudioItem infoItem, final TrackMetadata metadata) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // File tag metadata fills title, album, artist, year and
                                    // description; the stream details section stays empty.
                                    trackInfoTitle = metadata.getTitle();
                                    trackInfoAlbum = metadata.getAlbum();
                                    trackInfoArtist = metadata.getArtist();
                                    trackInfoYear = metadata.getDate();
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = metadata.getComment();
                                    trackInfoScrollY = 0;

                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are opened through a file descriptor relative to the playlist
                // folder.
                if (item.isAsset()) {
                    AssetInfoTask currentTask = new AssetInfoTask(listener);
                    trackInfoTask = currentTask;
                    try {
                        String assetName = item.location;
                        String folderName = playlist != null ? playlist.folder : null;
                        // For folder "audio" and name "a.mp3" the path is "audio/a.mp3"; a null or
                        // empty folder leaves the name alone.
                        String assetPath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + assetName : assetName;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, and the dialog is then removed.
                        AssetFileDescriptor[] params = {getAssets().openFd(assetPath)};
                        currentTask.execute(params);
                        return;
                    } catch (IOException e) {
                        // Clearing task and item keeps a later save from restoring a fetch that
                        // never started.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other location is read remotely.
                RemoteInfoTask currentTask = new RemoteInfoTask(listener);
                trackInfoTask = currentTask;
                currentTask.execute(new String[]{item.location});
                return;
            }
            // With no item, for example a dialog restored without its fetch item, the progress
            // dialog is removed unless an item appeared by the time the post runs.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackInfoItem == null) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int shuffleOffId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                   shuffleOffId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(shuffleOffId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int repeatOffId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their entries; OFF and any other mode check the
                // off entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatOffId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatOffId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem repeatItem = subMenu.findItem(repeatOffId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type from setSoundWithPermission. A granted first result
     * starts the sound service for the pending row, with type 3 mapped to service type 4; an empty
     * result array means cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int reqType,
                                           String permissions[],
                                           int[] grantResults) {
        // Request types 1 to 3 are handled here; other codes go to the base class.
        switch (reqType) {
            case 1: { // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            }

            case 2: { // notification
                // Same grant check for the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            }

            case 3: { // alarm
                // Alarm requests use service type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(reqType, permissions, grantResults);
            }
        }

        // reset pending
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ads resume only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Saves the track-info dialog and fetch state, spinner and menu flags, and the title text, for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, which makes the recreated activity restart it.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        // Kept so a recreated activity still skips a location that already failed.
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Keeps the spinner request and the refresh entry across recreation.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services, registers the three receivers, and redraws the controls;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bind while the first is still connecting.
        if (!audioServiceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether binding started; the connection callback sets the flag again
        // on connection.
        if (!cacheBound) {
            // The flag being true lets onStop unbind even before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, now-playing text, position, track changes and errors all arrive on one
        // receiver.
        if (audioServiceReceiver == null) {
            IntentFilter ifMedia = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            // Also matches CATEGORY_DEFAULT, as the sending intents may carry it.
            ifMedia.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ifMedia);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ifMedia = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            ifMedia.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ifMedia);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter ifMedia = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifMedia.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.ERROR");
            ifMedia.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, ifMedia);
            }
        }

        // Runs before the service connects, so it first shows the idle player; the connection
        // callback redraws again.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, cancels the sync task, unbinds both services, unregisters receivers and
     * clears cached views before the activity goes to the background.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audioplayer_1580957077_b2ac03f61a_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel is requested before unbinding, since the task reads the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a bind request is outstanding, so a pending connection is
        // released too.
        if (audioServiceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops because no expansion result is received while stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The content layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * playlist; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Prevents another screen's playback from changing this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);

                // valueOf throws on a state name that is not a PlaybackState constant.
                final AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(state);

                switch (value) {
                    // Playing redraws everything and starts the updater through refreshPlayerUi,
                    // then shows pause and stops blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing takes the new title from the service and resets progress to 0:00
                    // while showing pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared, but a no_track title is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Every state change redraws the rows so row status follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; it moves the bar and the label together.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String progress = TimeFormatter.format(position);
                    setCurrentTimeText(progress);
                }
            } else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; while the service is stopped, a new
                // text is blanked if a real title is already shown.
                String title = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            } else if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
                // Service errors show in the title area.
                String msg = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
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
     * Reconciles cache records with the playlist and player in the background, reading state
     * through activity. Its result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1580957077_b2ac03f61a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Both branches walk the playlist and stop early on cancel.
            Playlist localPlaylist = activity.playlist;
            boolean adapterMayNeedRefresh = false;
            if (localPlaylist != null && activity.cacheService != null) {
                // keepFiles decides whether downloaded files stay flagged as cached; resumeQueued
                // restarts queued downloads.
                boolean keepFiles = CacheSettings.isKeepCached();
                boolean resumeQueued = CacheSettings.isResumeQueued();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            // Computed once per item and used both for stopping stale play states
                            // and for writing the current one.
                            boolean uriIsCurrentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A flagged item whose file is missing, or that is not to be kept,
                                // is unflagged.
                                if (cacheItem.cached) {
                                    if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        adapterMayNeedRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // An unflagged but downloaded item is flagged when its file is
                                    // kept and present, otherwise its status goes back to NONE.
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                    adapterMayNeedRefresh = true;
                                }
                                // The state read at the top of the loop decides what follows, even
                                // if a flag was changed just above.
                                CacheItem.State state = cacheItem.state;
                                // Queued downloads resume only for remote, non-live items.
                                if (resumeQueued && state == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.location);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isCurrentPlaylist || !uriIsCurrentlyPlaying)) {
                                    // PLAYING or STREAMING records for items not playing now are
                                    // set to STOPPED.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.State.STOPPED);
                                    adapterMayNeedRefresh = true;
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and left unchanged otherwise.
                            if (isCurrentPlaylist && uriIsCurrentlyPlaying) {
                                CacheItem.State cacheState;
                                // isStreaming separates a track streaming from the network from
                                // one playing from a file.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.State.STREAMING;
                                    } else {
                                        cacheState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // record as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setItemStatus(fromUri, cacheState);
                                adapterMayNeedRefresh = true;
                            }
                        }
                    }
                } else {
                    // Sync cache statuses without the playing service
                    int n = activity.playlist.size();
                    // Without the audio service only the cached-file flags are reconciled; play
                    // states are untouched.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A flagged item with a kept file that still exists needs no
                                // change.
                                if (cacheItem.cached) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Only DOWNLOADED records need flag reconciliation here.
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                adapterMayNeedRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return (adapterMayNeedRefresh);
        }

        @Override
        protected final void onCancelled()  {
        }

        /**
         * Runs on the main thread; the rows redraw only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean)data;
            // Unboxes the Boolean returned by doInBackground.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list and
     * is handed to the service; a missing file triggers an expansion; an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // A loaded list is adopted with the stored modes, passed to the service, redrawn and
            // saved again.
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerIsCurrentPlaylist = true;
                // Evaluated before the list is replaced: false with no service, or when the
                // service holds a list that does not match the current one; a service with no list
                // counts as true.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playerIsCurrentPlaylist = false;
                }

                // Stored modes are read before the list is replaced, so they survive the load.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager's current list may be null, and then nothing changes.
                Playlist listFromManager = Audioplayer_1580957077_b2ac03f61a_PlaylistManager.getCurrentPlaylist();

                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updatePlayList keeps the service's current track when the lists match.
                    updatePlayList(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded list is passed back to the manager's SAVE action with the stored
                    // modes applied.
                    savePlaylist();

                    // The service gets the new instance only if it was playing the old list; a
                    // null service makes this false, so the call is guarded.
                    if (playerIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this list makes the time label blink, as on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file, so the list is expanded from its sources instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED, minus the save, since the expand request asked the
                // manager to save afterwards; the spinner stops whether or not a list came back.
                boolean playerIsCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playerIsCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist listFromManager = Audioplayer_1580957077_b2ac03f61a_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlayList(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Only a service that was playing the old list receives the expanded one.
                    if (playerIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner started by expandPlaylist, even when no list came back.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580957077_b2ac03f61a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything: the spinner stops.
                String statusName = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat requests to a bound AudioService as
 * startService intents. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop releases each of them, so the receivers are live only between
 * those two calls. Loading and expanding the playlist happen in a separate PlaylistManager
 * service, whose result broadcasts let PlaylistManagerReceiver swap in the new playlist and hand
 * it to the audio service. Service state broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. The per-track context menu sets sounds after permission checks, shares
 * tracks, shows metadata and manages cached downloads.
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
import android.content.res.TypedArray;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import com.ixlerel.dev12180.app159317.Playlist.RepeatMode;
import com.ixlerel.dev12180.app159317.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so the adapter calls back into onTrackSelected and
 * populateTrackMenu.
 */
public class Audioplayer_1580889611_3b0e2c336a extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * layoutManager also saves and restores the first fully visible row through the activity's own
     * preferences, in saveListState and restoreListIndex.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both fields at -1 mean no sound assignment is waiting. Otherwise they carry a REQUEST_* code
     * and a track index across the write-settings screen and the storage permission dialog, and
     * each outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. For an expandable playlist it stays null until
     * PlaylistManagerReceiver receives a loaded or expanded list, which is why nearly every user
     * checks it for null.
     */
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, or -1. onServiceConnected
     * or refreshList consumes it and resets it to -1, so it plays at most once.
     */
    private int startTrackIndex = -1;
    /**
     * When true, track 0 is played once both a service and a playlist are available. The flag is
     * then cleared.
     */
    private boolean needsAutoPlay;
    /**
     * Set to true when a non-configuration instance is retained, and back to false in every
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state so the title
     * survives recreation, and it is compared with R.string.no_track to tell whether a real title
     * is shown.
     */
    private String statusText;
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the resource track arrays describe a playlist that the PlaylistManager service
     * must expand rather than one built directly. It also decides whether onStop writes the
     * playlist file and whether onRestart resumes ad loading.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu and
     * refreshMenuItem existed. onCreateOptionsMenu replays it, and it is kept in the saved
     * instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. If false, the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, with only its text changed on each call.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the title and time labels, and the active shuffle and
     * repeat indicators. It starts at a fixed value and applyThemeColors replaces it from the
     * toolbar theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors first
     * sets it equal to activeColor and then reads the toolbar theme's accent colour, using
     * activeColor as the default.
     */
    private int inactiveColor = -536870913;
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch's primary colour.
     */
    private int barColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getLabelColor, and it is passed to
     * AppInfo.getLabel when share text falls back to the app label.
     */
    int fallbackColor = -1;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStart skips binding while either is set, and onStop unbinds if either is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected from the binder's serviceReference and cleared only in onDestroy.
     * It is null until the first connection completes, so each action checks it first.
     */
    private AudioService audioService;
    /**
     * Holds the return value of bindService, so it is already true once the bind is accepted,
     * before onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    /**
     * Set in onServiceConnected. When it is null, the cache menu actions start AudioCacheService
     * with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views cached lazily by the setters below. onStop clears trackTitleView and seekBar so they
     * are looked up again, and refreshPlaybackUi looks seekBar up afresh on each call.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Visibility that the next blink tick applies to the current time label. It flips after each
     * tick.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity object is constructed on the main thread, so posted runnables run
     * there. showTrackInfo and the asset failure path use it to change dialogs from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Assigned in onCreate before onStart registers receivers through it. LocalBroadcastManager
     * delivers only broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheUpdater cacheUpdater;
    /**
     * onStop cancels the task and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of INFO_DIALOG. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved while the dialog shows, reapplied in
     * onPrepareDialog, and set back to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, kept in fields so they can be saved in the instance state
     * and shown again after recreation. A null or empty field hides its heading, divider and text
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is non-null from the track info request until
     * showTrackInfo, a cancel or a failure clears it. It is saved as a Parcelable so that
     * onPrepareDialog for GETTING_INFO_DIALOG can start the fetch again after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * isNewHtml compares URLs against this value: a live item whose URL equals it is shown without
     * fetching metadata. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while INFO_DIALOG is meant to be shown. Its OK button or cancelling clears it. It
     * controls whether onPrepareDialog fills the view and whether the scroll position is saved.
     */
    boolean showingTrackInfo;

    /**
     * Each flag controls one context menu entry and its handler. All start true, and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Preference file for the shuffle and repeat modes. The list scroll position and playback
     * state go instead to getPreferences, the activity's own file.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev12180.app159317.AudioActivity";

    /**
     * Intent extra keys read by AudioService and AudioCacheService, so the strings must match what
     * those services expect.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev12180.app159317.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev12180.app159317.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev12180.app159317.extra.AUTOPLAY";
    /**
     * Action for starting AudioCacheService directly when no bound cache service is available.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME";
    /**
     * File that the PlaylistManager service loads, saves and reloads for this screen's playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1580889611_3b0e2c336a_playlist.json";
    /**
     * Key set on every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1580889611_3b0e2c336a/playlist_17";

    /**
     * Sound type codes passed to SetRingtoneService and getSoundTypeName. They differ from the
     * REQUEST_* permission codes: alarm is TYPE_ALARM_SOUND 4 but REQUEST_ALARM_SOUND 3.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be the app's ServiceBinder. Any other binder type makes this cast
            // throw ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Redraws the seek bar, labels and buttons now that the service state can be read.
            refreshPlaybackUi();

            // A paused session of this playlist makes the current time label blink, as the Paused
            // state broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (labelBlinker != null)
                    labelBlinker.start();
            }

            if (playlist != null && audioService != null) {

                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist identical to this one, the
                // screen adopts the service's instance, keeping its current index and state. A
                // different non-empty service playlist is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // we have a playlist in the service

                    if (playlist.isSameAs(servicePlaylist)) {

                        // the playlists are the same, so use the service playlist
                        playlist = servicePlaylist;
                        // Start index 0 and autoplay off are written each time this class hands a
                        // playlist to the service or changes its playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Points the rows at the adopted service instance so they show its current
                        // track and state.
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    // no service playlist, so just set it to the current one
                    audioService.setPlaylist(playlist);
                    // Same reset of start index and autoplay as for an adopted playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent plays now; otherwise autoplay plays
                // track 0. Both requests are consumed here, so refreshList will not start them
                // again.
                if (startTrackIndex >= 0) {
                    playTrack(startTrackIndex);
                    startTrackIndex = -1;
                    needsAutoPlay = false;

                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // ensure that the icons are displayed correctly for the mode values
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder cast as for the audio service; another binder type would throw
            // ClassCastException.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Selects the cache file used from now on, then passes this screen's own cache file
            // name to mergeAndDeleteCache.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audioplayer_1580889611_3b0e2c336a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the cache updater together with the connection.
            cacheUpdater = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {

                // Applies the pending visibility and then flips it, so successive ticks alternate
                // between visible and invisible. stopLabelBlink forces the label back to visible.
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }

    });

    /**
     * Polls the service while it plays. Each run schedules the next one only if playback
     * continues, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // update the current time every so often
            if (audioService != null)
                if (seekBar != null) {
                    // getPosition returns -1 when the player has stopped.
                    final int position = audioService.getPosition();

                    // Position -1 is still passed to the bar, which a ProgressBar clamps to its
                    // minimum of 0, while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // the player stopped
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // if playing, schedule another update
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar view with a 1000 ms delay updates the time label
                        // about once per second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base activity with the class name array from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // "Audio".toLowerCase() is "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        // Delegates to the shared static ThemeChecker with the string "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        // The recycler, the music_controls stub, the ad container and the control views looked up
        // in onCreate come from this layout and the controls layout inflated into it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580889611_3b0e2c336a_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580889611_3b0e2c336a_activity_title);


        // inflate the media controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Inflates music_controls in place of the stub. NO_ID keeps the id declared by the
        // layout's root, and onToolbarSwatchReady later looks up R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {

            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {

            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setOnClickListener(this);

        {
            ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatView != null)
                repeatView.setOnClickListener(this);
        }


        // The layout must contain R.id.recycler: playlistView is dereferenced here and in several
        // later methods without a null check. Fixed size lets RecyclerView skip re-measuring
        // itself when the adapter contents change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // end... inflate media controls

        if (fallbackColor == -1) {
            // Resolved once per instance. The -1 check skips the lookup if the field was already
            // set.
            fallbackColor = AppInfo.getLabelColor(Audioplayer_1580889611_3b0e2c336a.this);
        }

        // These locals shadow the member fields. They decide below how old a saved playlist may
        // be.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // restore instance state
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo; // this is a member var, not a local var
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null restored item means a metadata fetch was running when the state was
            // saved.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll offset was saved, which happens when the dialog was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, not when restoring from saved state. -1
        // means no track was requested.
        if (intent != null && savedInstanceState == null) {
            // resolved when the service is connected
            startTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is never requested at creation; only an explicit AutoPlayTrack index starts
        // playback.
        needsAutoPlay = false;

        // If the PlaylistManager service is already loading for this screen, its broadcast will
        // supply the playlist, so no new load or build starts here.
        if (!Audioplayer_1580889611_3b0e2c336a_PlaylistManager.isLoading(this)) {
            // Not reloading...

            // Check if the playlist is expandable/expanded or static
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580889611_3b0e2c336a_track_types, R.array.Audioplayer_1580889611_3b0e2c336a_track_files);

            if (playlistExpandable) {

                // An expandable playlist keeps the refresh menu item so the user can expand it
                // again.
                needRefreshAction = true;

                // Try to load saved playlist
                long maxAge = 0;
                // A saved playlist file up to 86,400,000 ms old (24 hours) is accepted. While the
                // track info dialog was showing or being fetched, maxAge stays 0.
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = 86400000L;

                // Asks the PlaylistManager service to load the saved file. The result arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                Intent loadIntent = new Intent(
                        "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1580889611_3b0e2c336a_PlaylistManager.class
                );

                loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);

            } else {

                // A static playlist is built at once from the four resource arrays with the
                // effective shuffle and repeat modes, then shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_KEY;
                expander = expander.withTracks(
                        this,
                        R.array.Audioplayer_1580889611_3b0e2c336a_track_files,
                        R.array.Audioplayer_1580889611_3b0e2c336a_track_titles,
                        R.array.Audioplayer_1580889611_3b0e2c336a_track_descriptions,
                        R.array.Audioplayer_1580889611_3b0e2c336a_track_types
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // service is reloading

            if (savedInstanceState == null) {
                // Check if the playlist is expandable/expanded or static
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580889611_3b0e2c336a_track_types, R.array.Audioplayer_1580889611_3b0e2c336a_track_files);
                // After recreation these values come from the saved state instead.
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is under way, the refresh item shows progress, deferred through
            // progressWhenReady until the menu exists.
            if (Audioplayer_1580889611_3b0e2c336a_PlaylistManager.isExpanding(this)) {
                // Is expanding, show progressbar...
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the ad container; onDelayedAdLoad repeats this.
        AdLoader.load(this, adLayout);

        // remember the current display rotation
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // rotation stays -1 when no display is returned.
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the colour from the toolbar theme. onToolbarSwatchReady
        // calls it again later with the swatch's accent colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch has no primary colour, and the controls bar then keeps its current
        // background.
        if (primaryColor != -1) {
            // resolve color for music controls
            barColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(barColor);
        }
        // apply colors to other ui elements
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so the base activity does not handle the window colour for this screen.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // attempt to set the correct theme colors for the playback controls and the shuffle, repeat icons

    private void applyThemeColors(int accentColor) {

        // If accentColor is -1, activeColor becomes the toolbar theme's primary colour, and it
        // keeps its previous value when the theme attribute resolves to 0. inactiveColor then
        // becomes the theme's accent colour, with activeColor as the default.
        int theme = 0;

        if (accentColor == -1) {
            theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                final TypedArray attributes = ThemeAttributes.obtainTheme(this, theme);
                accentColor = ThemeAttributes.readPrimaryColor(attributes);
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // Gives inactiveColor a value even when the theme lookup below fails.
        inactiveColor = activeColor;

        theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {

            final TypedArray attributes = ThemeAttributes.obtainTheme(this, theme);
            inactiveColor = ThemeAttributes.readAccentColor(attributes, activeColor);
        }

        { // styling the view for play
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
            // Shuffle and repeat get inactiveColor here until updateShuffleIndicator and
            // updateRepeatIndicator apply their mode colours.
            ImageView iv = (ImageView) findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        { // styling the view for pause
            ImageView iv = (ImageView) findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        { // styling the view for track title
            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }

        { // styling the view for time current
            TextView tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }

        // previous
        {
            ImageView iv = (ImageView) findViewById(R.id.prev);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // next
        {
            ImageView iv = (ImageView) findViewById(R.id.next);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        }

        {
            ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the standard list options menu
        final MenuInflater inflater = getMenuInflater();
        // Starts from the standard list menu, then removes or adjusts items according to the flags
        // below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // styling the icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is wanted. A progress request made
        // before the menu existed is replayed here through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad container again when the base class signals a delayed ad load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // calls super.onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            // Share text comes from the service's current track when it has one, otherwise from
            // the playlist's current track through describeTrack, and finally from the app label.
            // For a remote service item the URL follows the title after a space.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();

                    // The R.string.no_track placeholder is never shared as a title.
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentTrack());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getLabel(Audioplayer_1580889611_3b0e2c336a.this, fallbackColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.goto_current_track:

                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // Saves the scroll position before the expanded playlist replaces the list.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    // Stop is sent as a start-command intent carrying the service's stop action,
                    // addressed to the service's own class.
                    final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:

                // handled stays false for both shuffle items, so after the mode is set the item
                // still reaches super.onOptionsItemSelected below.
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:

                // A repeat item counts as handled only when a playlist exists. Without one the
                // mode is left unchanged and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Short-circuit: super runs only when the switch did not handle the item.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Shows the progress state of the refresh menu item, or remembers to do so once the menu exists
     */
    private void showRefreshAction() {
        // Without a menu item yet, the request is stored in progressWhenReady. onCreateOptionsMenu
        // checks it and onSaveInstanceState persists it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh menu item from its progress state
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item, so a stored request is not replayed later.
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // set check state to match coarse play mode

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        // Re-checks the submenu entry for the effective mode each time the menu is shown. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        if (item != null) {

            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                ShuffleMode mode = getShuffleMode();

                item = submenu.findItem((mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        // repeat mode

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                RepeatMode mode = getRepeatMode();
                int resource;

                // OFF and any unlisted value map to repeat_mode_off.
                switch (mode) {

                    case OFF:
                    default:
                        resource = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resource = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resource = R.id.repeat_mode_all;
                        break;

                }

                item = submenu.findItem(resource);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and, when a playlist exists, its playback state and current
        // index on every pause.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // INFO_DIALOG is filled from the trackInfo* fields, and GETTING_INFO_DIALOG starts the
        // metadata fetch for pendingInfoItem. A re-prepared progress dialog therefore starts the
        // fetch again.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case INFO_DIALOG:
                // Filled only while showingTrackInfo is set. Each section (artist, album, year,
                // stream status, description) shows its heading, divider and text when its string
                // is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View bar;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        // An empty or null title shows R.string.track_has_no_title instead.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    bar = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // text. trackInfoScrollY is the saved offset after recreation and 0
                            // for a newly fetched track.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_INFO_DIALOG:
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;

                    // Live items fetch stream metadata from their URL unless that URL equals
                    // lastBadHtml; in that case the dialog opens at once with an empty result.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            this.pendingInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataTaskCallbacks() {

                                @Override
                                public void onMetadataDownloadComplete(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            infoTask = fetchTask;
                            // The callback reaches showTrackInfo, which clears the task fields and
                            // posts the dialog change to uiHandler.
                            fetchTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    this.pendingInfoItem = item;

                    MetadataTaskCallbacks callbacks = new MetadataTaskCallbacks() {

                        @Override
                        public void onMetadataDownloadComplete(DownloadResult result) {
                            showTrackInfo(item, result);
                        }

                    };

                    // Assets are read through a file descriptor. Every other item goes to
                    // AudioInfoTask by URL.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        infoTask = assetTask;

                        // the url is a path to a local asset, relative to the playlist folder
                        try {
                            String assetPath = item.url;
                            final String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and URL "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed, because it only works on uncompressed entries.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;

                        } catch (IOException ex) {
                            // On failure the info dialog still opens, showing only the playlist's
                            // own title and description.
                            ex.printStackTrace();
                            infoTask = null;
                            this.pendingInfoItem = null;
                            if (uiHandler != null) {
                                // Posting defers removing the progress dialog and showing
                                // INFO_DIALOG until onPrepareDialog has returned.
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    AudioInfoTask fileTask = new AudioInfoTask(callbacks);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.url});
                } else {
                    // no item to get track info for
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With no pending item, the progress dialog is removed right after
                                // it is prepared.
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle. serviceBinding stops a second bind while the first
        // connection is still pending.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // The START action and player type 0 travel in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent startIntent = new Intent(
                    "com.ixlerel.dev12180.app159317.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // Binds the activity to the service.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be found. The flag then stays
            // false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // The receiver ignores all of these broadcasts unless the service holds this screen's
            // playlist.
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new broadcast receiver to receive updates from the audio service.
            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the audio service broadcast receiver and its intent filters
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            // SetRingtoneService reports its success or failure through these two actions.
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            // Registers the ringtone receiver and its intent filters
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            // Load, failure, save, expansion and error broadcasts from the PlaylistManager
            // service.
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the playlist receiver and its intent filters
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls on every start. With no service reference yet, this shows the
        // stopped state.
        refreshPlaybackUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the system write-settings screen, a granted permission with a pending
        // request moves on to the storage step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file when the screen stops, unless the
        // PlaylistManager is already saving.
        if (playlistExpandable) {
            if (!Audioplayer_1580889611_3b0e2c336a_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts doInBackground if it is running, and the loops there check
            // isCancelled on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still pending binding is released; a service also started with
        // startService keeps running.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Cleared so that setTrackTitle and refreshPlaybackUi look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears a stored request for it.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a non-null item is saved. Its absence in onCreate means no fetch was in progress.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo) {
            // remember the scroll position of the track info dialog
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the refresh item and playlist kind without
        // reloading.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // saves the current title text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // Cancelling this dialog, for example with the back key, cancels the metadata task and
            // forgets the pending item. removeDialog discards the dialog so the next request
            // builds a fresh one.
            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling has no effect here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }

                });
                return progressDialog;

            case INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children. The parent is null because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button and cancelling both clear showingTrackInfo, so a later
                        // recreation neither refills nor saves the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ad loading resumes on restart only for expandable playlists.
            AdLoader.resume();
        }
    }

    @Override
    public void onDestroy() {

        // Cancels any metadata fetch and forgets the pending item before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        // Stops the pause blink so it does not keep toggling the label after destruction.
        if (labelBlinker != null)
            labelBlinker.stop();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            // check to see which view was pressed
            final int id = view.getId();


            // Play hands this screen's playlist to the service and plays the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                // Pause and stop go to the service only once a service reference exists; otherwise
                // the tap does nothing.
                if (audioService != null) {

                    final Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }

            } else if (id == R.id.prev) {

                // While the service holds this playlist, prev and next are forwarded to it.
                // Otherwise they only move the playlist's own current index and redraw the rows,
                // without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    final Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {

                        playlist.playPrevious();

                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (this.isPlayingThisPlaylist()) {
                    final Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else {

                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // toggle it back
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode.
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

                }
            }
        }
    }

    private boolean isNewHtml(final String item) {
        // True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so
        // a live item without a URL shows an empty result.
        return item != null && !item.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {

        // True when a service exists, this screen has a playlist, and the service's playlist
        // isSameAs it. Whether audio is actually playing is not checked, so a paused or stopped
        // service holding this playlist also counts.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
        );
    }

    private void stopLabelBlink() {
        // Stops the blinker and forces the label visible. It does nothing until the label view has
        // been looked up.
        if (labelBlinker != null) {
            if (currentTimeView != null) {
                labelBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // called when a track row is clicked
    @Override
    public void onTrackSelected(int index) {

        // Negative indices are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public void populateTrackMenu(final ContextMenu menu, final int trackIndex) {

        // Each entry's item id is the track index and its group id the action (6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // the context menu is for a view with a valid index

            final AudioItem item = playlist.getTrack(trackIndex);

            if (item == null) {
                // set a default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                // set the title to the track name
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the track object exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            // add the context menu mode items for the view

            if (ringtoneEnabled && hasTelephony()) {

                // The ringtone entry also needs telephony, as reported by hasTelephony.
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {

                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set in populateTrackMenu. An id of -1 goes straight
        // to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        // get the mode from the item's group id
        switch (item.getGroupId()) {

            // set ringtone
            case 1: {
                // Setting a sound needs two permissions in turn: system write-settings through the
                // settings screen, then external storage through the runtime dialog. Each step
                // records pendingRequestCode and pendingTrackIndex so the next step can resume.
                if (ringtoneEnabled) {
                    boolean hasPermission = canWriteSettings();

                    if (!hasPermission) {
                        requestWriteSettingsThenSet(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestStorageThenSetSound(REQUEST_RINGTONE, trackIndex);
                    }
                }

                // handled is true even when the feature is disabled, so the base class never sees
                // these groups.
                handled = true;
                break;
            }

            // set notification sound
            case 2: {
                if (notificationEnabled) {
                    boolean hasPermission = canWriteSettings();

                    if (!hasPermission) {
                        requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestStorageThenSetSound(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }

                handled = true;
                break;
            }

            // set alarm
            case 3: {
                if (alarmEnabled) {
                    boolean hasPermission = canWriteSettings();

                    if (!hasPermission) {
                        requestWriteSettingsThenSet(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestStorageThenSetSound(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }

                handled = true;
                break;
            }

            // share
            case 4: {
                // Shares the describeTrack text, falling back to the app label when it is empty. A
                // missing playlist or track shows a toast instead.
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getTrack(trackIndex);
                        if (track != null) {

                            String message = describeTrack(track);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getLabel(Audioplayer_1580889611_3b0e2c336a.this, fallbackColor));
                            }

                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }

                handled = true;
                break;
            }

            // show track info
            case 6: {
                // Storing the track and then showing GETTING_INFO_DIALOG starts the fetch in
                // onPrepareDialog.
                if (this.playlist != null) {
                    final AudioItem track = playlist.getTrack(trackIndex);
                    if (track != null) {
                        pendingInfoItem = track;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }

                handled = true;
                break;
            }

            // download to cache and play when done
            case 11: {
                AudioItem track = null;
                if (this.playlist != null) {
                    track = this.playlist.getTrack(trackIndex);
                }
                // Live and non-downloadable tracks are ignored. Each PendingIntent gets a fresh
                // request code from NotificationIdGenerator, because PendingIntents with equal
                // intents and the same code match even when their extras differ.
                if (track != null && track.isDownloadable() && !track.type.isLive()) {
                    int downloadRequestCode = NotificationIdGenerator.next();

                    Playlist playlist = this.playlist;
                    String title = track.title;

                    Intent intent = new Intent(
                            "com.ixlerel.dev12180.app159317.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    if (playlist != null) {
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", playlist.playlistId);
                    }

                    intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580889611_3b0e2c336a_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
                    }

                    Intent loadIntent = Audioplayer_1580889611_3b0e2c336a_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_FILE_NAME
                    );

                    // A second PendingIntent lets the service reload this screen's playlist file
                    // through the PlaylistManager.
                    intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, intent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes to AudioCacheService as an ACTION_CACHE_DOWNLOAD intent
                        // with autoplay on.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(EXTRA_FROM_URI, track.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                handled = true;
                break;
            }
            case 12: {
                AudioItem track = null;
                if (this.playlist != null) {
                    track = this.playlist.getTrack(trackIndex);
                }
                // Download only, without playback, under the same live and downloadable checks.
                if (track != null && track.isDownloadable() && !track.type.isLive()) {
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent(
                                ACTION_CACHE_DOWNLOAD,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        downloadIntent.putExtra(EXTRA_FROM_URI, track.url);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);

                        startService(downloadIntent);
                    } else {
                        cacheService.downloadFile(track.url);
                    }
                }

                handled = true;
                break;
            }

            case 13: {
                // Only a bound cache service can cancel; without one nothing happens.
                if (this.playlist != null && cacheService != null) {
                    final AudioItem track = this.playlist.getTrack(trackIndex);
                    if (track != null)
                        cacheService.cancelDownload(track.url);
                }

                handled = true;
                break;
            }

            case 14:
            case 15: {
                // Both groups play the track the same way.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case 16: {
                // Pause is sent only when the service holds this playlist and the track index is
                // playable in it.
                boolean canPause = audioService != null && playlist != null;

                if (canPause) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isValid = playlist.isPlayableAt(trackIndex);
                    canPause = isSame && isValid;
                }

                if (canPause) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);

                }

                handled = true;
                break;
            }

            case 17: {

                // Stop has the same preconditions as pause.
                boolean canStop = audioService != null && playlist != null;

                if (canStop) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isValid = playlist.isPlayableAt(trackIndex);
                    canStop = isSame && isValid;
                }

                if (canStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }

                handled = true;
                break;
            }

            case 18: {
                // set position to 0 and clear the stored progress for the item
                boolean shouldReset = audioService != null && playlist != null;
                boolean shouldUpdateIcon = false;

                // If the service holds this playlist and the index is playable, it also seeks to
                // 0. In either case a bound cache service stores progress 0 for the track's URL,
                // and the rows are redrawn to update the progress icon.
                if (shouldReset) {

                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                    boolean isValid = playlist.isPlayableAt(trackIndex);

                    shouldReset = isSame && isValid;

                    if (shouldReset) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUrl(trackIndex), 0);
                        }
                        shouldUpdateIcon = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUrl(trackIndex), 0);
                        shouldUpdateIcon = true;
                    }
                    if (shouldUpdateIcon) {
                        // update the icon for the view item
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;
            }

            case 19: {
                // delete file from cache
                AudioItem track = null;
                if (this.playlist != null) {
                    track = this.playlist.getTrack(trackIndex);
                }
                // Deletes through the bound cache service, or else with a DELETE intent to
                // AudioCacheService.
                if (track != null) {
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.ixlerel.dev12180.app159317.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        deleteIntent.putExtra(EXTRA_FROM_URI, track.url);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteCache(track.url);
                    }
                }

                handled = true;
                break;
            }

            default:
                // Unknown groups return the base class result directly.
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Tests for the availability of a telephony feature to help determine if the SetRingtone menu item is appropriate.
     *
     * @return true if the devices has a telephony feature
     */
    private boolean hasTelephony() {

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);

        // TelephonyManager.getPhoneType() returns PHONE_TYPE_NONE if the device
        // lacks a telephone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the result there is
        // always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCacheFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty name, then checks that the resolved cache
        // path exists on disk. CacheSyncTask calls it from its background work.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Moves the playlist's current index first, then plays only when the adapter has an item at
     * that index and a service reference exists. trackTitleView is cleared so refreshPlaybackUi
     * replaces the title with the new track's. An unbound service is bound with the play intent,
     * and the refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra(EXTRA_TRACK_INDEX, index);
            startService(service);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Sends the PlaylistManager a playlist built from an expander with no tracks added, carrying
     * the key, modes and owner, plus the resource ids of the four track arrays. It asks for
     * expansion and a save to PLAYLIST_FILE_NAME. Completion arrives as PLAYLIST_EXPANDED or
     * ERROR, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1580889611_3b0e2c336a_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1580889611_3b0e2c336a_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1580889611_3b0e2c336a_track_files);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1580889611_3b0e2c336a_track_titles);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1580889611_3b0e2c336a_track_descriptions);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1580889611_3b0e2c336a_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void savePlaylistFile() {
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it must be set before startService runs.
        final Intent intent = new Intent(
                "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1580889611_3b0e2c336a_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        Audioplayer_1580889611_3b0e2c336a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a freshly loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void attachPlaylistToService(Playlist loadedPlaylist) {
        // When the service already has a playlist, the loaded list takes over only if the service
        // list isEqualTo this screen's list or isSameAs the loaded one. In the second case the
        // playing track is located in the loaded list, by item and then by URL. The service's
        // playback state is copied in both cases.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.resetLoader();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the track there matches the
                    // service's current item; otherwise the loaded list is searched.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getTrack(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A track that is not found (-1) leaves the loaded list's index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    // refreshes the view with the latest playlist

    private void refreshList() {

        // Creates the adapter on first use, with this activity as context and as both listeners.
        // Later calls only swap its playlist, then scroll back to the saved row.
        final RecyclerView playlistView = this.playlistView;
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {

            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1580889611_3b0e2c336a
                    )
            );

        } else {

            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last seen position
        restoreListIndex();

        // A requested start track, or autoplay of track 0, runs only when the service isActive or
        // is paused on a different playlist. The request is consumed either way.
        if ((playlist != null && audioService != null)) {
            if (startTrackIndex >= 0) {

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(startTrackIndex);
                }

                startTrackIndex = -1;
                needsAutoPlay = false;

            } else {
                if (needsAutoPlay) {

                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    needsAutoPlay = false;
                }

            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist's mode, then the service's mode, then
        // SEQUENTIAL are used only when loadShuffleMode returns null.
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as the shuffle mode: preference, playlist, service, then OFF.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // MODE_PRIVATE limits the file to this app.
        final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences pref = getPrefs();
        if (pref != null) {
            // Returns SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            return ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else
            return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences pref = getPrefs();
        if (pref != null) {
            // Returns OFF when nothing is stored. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            return RepeatMode.valueOf(pref.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        } else
            return null;
    }

    private void restoreListIndex() {
        // Reads the activity's own preference file, not PREFERENCES_NAME, and defaults to row 0.
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            final int pos = pref.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty; that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index == -1 ? 0 : index);

            final SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                final SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {

                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Metadata task callbacks call this method. It clears the task fields at once, then posts the
     * dialog change to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);

                    // With no result, only the item title shows. Otherwise the now-playing text
                    // follows after a blank line: title "Radio" and now-playing "Song" become
                    // "Radio", an empty line, then "Song".
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getNowPlaying().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getNowPlaying()) : item.title;
                        trackInfoShoutcast = "";

                        // online 0 shows the offline status and any other value shows online. The
                        // block then lists current and unique listeners, peak, maximum and bitrate
                        // on separate lines.
                        trackInfoShoutcast += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    // Description comes from the playlist item. The scroll offset resets so a new
                    // track starts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);

                    isNewHtml(item.url);
                }

            });
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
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

    private void setTrackTitle(final String title) {

        // statusText records the text even when no view is found, so it can still be saved and
        // restored.
        statusText = title;


        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and then cached until the activity is recreated.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as the current time label.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Looks the seek bar up again on each call and returns if it is absent. With this playlist in
     * the service it sets the maximum, title, position and total and attaches a seek listener.
     * Otherwise it disables the bar, zeroes both labels, shows R.string.no_track and redraws the
     * rows.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // set the maximum for the seekbar
                seekBar.setMax(audioService.getDuration());

                // indicate track name and current time
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The service title replaces the shown one only when no title view is cached,
                    // no text is known, or the no_track placeholder is showing. A now-playing text
                    // from a broadcast is therefore not overwritten.
                    final String trackTitle = audioService.getTrackTitle();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();

                // Position -1 means stopped and resets the bar and label to zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // the player stopped
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();

                // An unknown duration (-1) shows 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // if playing, schedule the next update
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // set a listener for user interaction with the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // set the audio service position if the progress changed from a user seek
                    if (fromUser && audioService != null) {
                        // A drag always updates the label, but the service seeks only while it
                        // still holds this playlist.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        // update the ui immediately
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // the audio service is not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopLabelBlink();

            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this playlist.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
        // activeColor, and ALL_TRACKS the repeat icon in activeColor. The colorPrimary filter set
        // for ALL_TRACKS is replaced by the filter applied after the switch.
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {

            int color;

            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints the current image with activeColor. SEQUENTIAL and any other value
        // also reset the shuffle drawable and use inactiveColor.
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    color = inactiveColor;
                    // styling the view for shuffle
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    // styling the view for shuffle
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {

        // Applies the mode to this screen's playlist, shuffling it for SHUFFLE. The service's
        // playlist then gets the same mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled only when there is no screen playlist or it does not
            // match the one already shuffled above.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }

        }

        updateShuffleIndicator(shuffleMode);
        // The mode is persisted so getShuffleMode returns it from now on, whatever the playlists
        // hold.
        final SharedPreferences pref = getPrefs();
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service and this playlist are set separately, so the mode applies even when they
        // hold different playlists. It is persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences pref = getPrefs();
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private String getSoundTypeName(final int soundType) {
        // Any value other than the three TYPE_* constants throws IllegalArgumentException, so
        // callers must not pass a REQUEST_* code: REQUEST_ALARM_SOUND (3) would throw.
        switch (soundType) {

            case TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);

            case TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requests the external storage permission if needed, then calls
     * setAsSound to set the track as the requested sound
     */
    private void requestStorageThenSetSound(final int savedRequestCode, final int trackIndex) {

        // The request is recorded before any permission check, so onRequestPermissionsResult can
        // read pendingTrackIndex when the grant arrives.
        pendingRequestCode = savedRequestCode;
        pendingTrackIndex = trackIndex;

        // determine if the permission has already been granted
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // the permission is not granted

            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, a confirm dialog explains it first. OK requests the
            // permission, and Cancel or dismissing drops the pending request.
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case Dialog.BUTTON_POSITIVE:

                                // pendingRequestCode doubles as the permission request code, so
                                // the result returns to onRequestPermissionsResult under the same
                                // REQUEST_* value.
                                ActivityCompat.requestPermissions(Audioplayer_1580889611_3b0e2c336a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }

                });

                return;

            } else {
                // request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, savedRequestCode);
                return;
            }
        }

        // The permission is already granted, so the REQUEST_* code maps to its TYPE_* value and
        // the sound is set at once: REQUEST_ALARM_SOUND (3) becomes TYPE_ALARM_SOUND (4).
        switch (savedRequestCode) {

            case REQUEST_RINGTONE: {

                setAsSound(trackIndex, TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {

                setAsSound(trackIndex, TYPE_NOTIFICATION_SOUND);
                break;
            }

            case REQUEST_ALARM_SOUND: {

                setAsSound(trackIndex, TYPE_ALARM_SOUND);
                break;
            }

        }

        // The request finished synchronously, so the pending pair is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Starts SetRingtoneService to set the given track as a sound.
     */
    private void setAsSound(int trackIndex, final int soundType) {

        // Checks run in order: storage mounted, playlist present, valid index, not live, telephony
        // for a ringtone. Each failure shows a toast and stops. The outcome later arrives at
        // SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getTrack(trackIndex);

            if (item != null) {

                // do not attempt to set live streams
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // do not attempt to set ringtone if the phone has no telephony
                if (!hasTelephony() && soundType == TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent downloadIntent = new Intent(
                        this,
                        SetRingtoneService.class
                );

                // The item, the playlist folder and the sound type are everything the service
                // receives about the track.
                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                downloadIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(downloadIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reached only when canWriteSettings is false, which happens only on API 23 and later. OK
     * opens the system write-settings screen for this package, and the result returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsThenSet(final int savedRequestCode, final int trackIndex) {
        pendingRequestCode = savedRequestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case Dialog.BUTTON_POSITIVE:

                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        Audioplayer_1580889611_3b0e2c336a.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;

                    case Dialog.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }

            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // A grant for one of the three sound requests sets that sound for pendingTrackIndex. A
        // denial, or an empty grantResults array from an interrupted request, does nothing.
        switch (requestCode) {

            case REQUEST_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
                }

                break;

            case REQUEST_ALARM_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, TYPE_ALARM_SOUND);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending pair is cleared after every result, including results passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private String describeTrack(AudioItem item) {
        // Builds the share text: the title, then artist, album and year in brackets, each only
        // when non-empty, then the url for remote items. For example, title "Song", artist "A" and
        // year "1999" give "Song (A, 1999)", and only album "B" gives "Song (B)". Without a title,
        // only the url is used. A non-empty result passes through R.string.listening_to; an empty
        // one is returned as it is.
        String gotoText = "";

        // A null item leads straight to the empty-result return.
        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                gotoText = title;
                if (haveArtist || haveAlbum || haveYear) {
                    gotoText += " (";
                    if (haveArtist) {
                        gotoText += artist;
                        if (haveAlbum)
                            gotoText += ", " + album;
                        if (haveYear)
                            gotoText += ", " + year;
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            gotoText += year;
                        }
                    } else {
                        gotoText += album;
                        if (haveYear)
                            gotoText += ", " + year;
                    }
                    gotoText += ")";
                }

                if (item.isRemote()) {
                    if (gotoText.length() > 0)
                        gotoText += " ";
                    gotoText += item.url;
                }
            } else {
                // without a title, fall back to the url
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    gotoText = item.url;
                }
            }
        }

        if (gotoText.length() == 0)
            return gotoText;

        String message2 = getString(R.string.listening_to, gotoText);
        return message2;
    }

    /**
     * Activity result code for the write-settings screen, distinct from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the activity's own preference file, written by saveListState.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;
    /**
     * Context-menu request codes that double as runtime permission request codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Keys in the PREFERENCES_NAME file for the persisted modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // brings the cache state of the playlist items in line with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * doInBackground reads this without a null check, so it must be set before execute.
         */
        Audioplayer_1580889611_3b0e2c336a activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            // Returns Boolean true when any cache item changed; onPostExecute then redraws the
            // rows.
            boolean hasChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CachePreferences.keepDownloaded();
                final boolean downloadQueued = CachePreferences.downloadQueued();

                // With a service present, the track being played from this playlist is also marked
                // PLAYING, STREAMING or PAUSED. Stale PLAYING or STREAMING marks on other tracks
                // become STOPPED.
                if (activity.audioService != null) {
                    // see if the service is playing THIS playlist
                    final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, currentTrack is AudioItem.empty(),
                    // and isBeingPlayed is computed against it.
                    final AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getTrack(i);

                        if (item != null) {
                            final String url = item.url;
                            final boolean isBeingPlayed = item.isSameTrack(currentTrack);

                            if (activity.cacheService.isCached(url)) {

                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A locked item is unlocked when keeping downloads is off or its
                                // file is gone from disk.
                                if (cacheItem.isLocked) {
                                    // a locked file is dropped once it is no longer available on disk
                                    if (!keepCached || !activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // a downloaded, non-locked file is checked with disk state and option to retain
                                    if (keepCached && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With queued downloads enabled, QUEUED items are downloaded
                                // again, unless they are live or not downloadable.
                                if (downloadQueued && state == CacheState.QUEUED) {
                                    // restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.downloadFile(item.url);
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isBeingPlayed)) {
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The played track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (isPlayingThisPlaylist && isBeingPlayed) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                    }

                                } else {
                                    // A track that is neither playing nor paused keeps its cache
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                }
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the locked and downloaded rules run, and no playback
                    // states are touched.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getTrack(i);

                        if (item != null) {
                            final String url = item.url;

                            if (activity.cacheService.isCached(url)) {

                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.isLocked) {
                                    // A locked item with its file still on disk and keeping
                                    // downloads on is left as it is.
                                    if (keepCached && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Only DOWNLOADED items are checked here; every other state is
                                    // skipped.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cache items were updated in the background; this step, on the main thread, only
            // redraws the rows.
            boolean hasChanges = (Boolean) result;

            if (!isCancelled() && hasChanges && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Its onReceive is empty, and this class never registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR. Both branches of onReceive are empty, so
     * these broadcasts have no visible effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        private static final String MESSAGE_PACKAGE = "com.ixlerel.dev12180.app159317";
        /**
         * These action strings must match the ones SetRingtoneService broadcasts.
         */
        public static final String RINGTONE_SET = MESSAGE_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
        public static final String ERROR = MESSAGE_PACKAGE + ".SetRingtoneService.ERROR";

        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            } else if (ERROR.equals(action)) {
            }
        }
    }

    // When the playlist is loaded receive the notification, assign playlist,
    // update ui and re-save playlist file.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Must match the actions the PlaylistManager service broadcasts. The private constants are
         * still readable in onStart, because an enclosing class may access private members of its
         * nested classes.
         */
        private static final String MESSAGE_PACKAGE = "com.ixlerel.dev12180.app159317.Audioplayer_1580889611_3b0e2c336a";
        public static final String PLAYLIST_LOADED = MESSAGE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = MESSAGE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_SAVED = MESSAGE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String ERROR = MESSAGE_PACKAGE + ".PlaylistManager.broadcast.ERROR";
        private static final String PLAYLIST_EXPANDED = MESSAGE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // isSameAs the old playlist. That service playlist is then replaced below so it
                // does not keep the old instance.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the playlist field changes, because these getters fall
                // back to the current playlist when no preference is available.
                RepeatMode serviceRepeatMode = getRepeatMode();

                final ShuffleMode serviceShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1580889611_3b0e2c336a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    // new fields may be set for the playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // immediately reserialize the playlist
                    savePlaylistFile();

                    // if this was in-use, don't leave a stale playlist in the service
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused session of the new playlist makes the time label blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getState() == PlaybackState.Paused) {

                            if (labelBlinker != null)
                                labelBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Refresh playlist after failure to load playlist
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same before-swap check and mode capture as for PLAYLIST_LOADED; an expanded list
                // is not saved again here.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode serviceRepeatMode = getRepeatMode();

                final ShuffleMode serviceShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1580889611_3b0e2c336a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = serviceRepeatMode;
                    playlist.shuffleMode = serviceShuffleMode;

                    attachPlaylistToService(playlist);

                    // Refresh the ui...
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Clear the refresh progress indicator
                hideRefreshAction();
            } else if (PLAYLIST_SAVED.equals(action)) {

            } else if (ERROR.equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and only ERROR_EXPANDING clears
                // the refresh progress. A name that is not a PlaylistStatus constant makes valueOf
                // throw IllegalArgumentException.
                final String status = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        private static final String MESSAGE_PACKAGE = "com.ixlerel.dev12180.app159317";
        /**
         * BROADCAST_TRACK_CHANGED is private, yet onStart reads it because it is the enclosing
         * class.
         */
        public static final String BROADCAST_STATE_CHANGED = MESSAGE_PACKAGE + ".broadcast.STATE_CHANGED";
        public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = MESSAGE_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String BROADCAST_POSITION_CHANGED = MESSAGE_PACKAGE + ".broadcast.POSITION_CHANGED";
        private static final String BROADCAST_TRACK_CHANGED = MESSAGE_PACKAGE + ".broadcast.TRACK_CHANGED";
        public static final String BROADCAST_ERROR = MESSAGE_PACKAGE + ".broadcast.ERROR";

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the service action from the incoming broadcast
            final String action = intent.getAction();

            // only react to this broadcast if it concerns the playing playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {

                // STATE holds a PlaybackState name. If the extra is missing, valueOf receives null
                // and throws NullPointerException.
                final String state = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                final PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {

                    // Resets the bar, the time and the buttons.
                    case Stopped: {

                        // clear the seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // clear the text fields
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopLabelBlink();

                        // The title is blanked unless it already shows no_track, so the last
                        // track's name does not remain.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Pause is already shown while preparing, and the bar and time reset to zero.
                    case Preparing: {
                        if (audioService != null) {

                            // re-indicate track name
                            final String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopLabelBlink();

                        // clear the seekbar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // clear the text fields
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {

                        // A full refresh also restarts the one-second progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopLabelBlink();

                        break;
                    }

                    case Paused:

                        // The label starts blinking to mark the pause.
                        updatePlayPauseButtons(false);

                        if (labelBlinker != null)
                            labelBlinker.start();

                        break;

                    default:
                        break;

                }

                // The rows are redrawn after every state change so each row reflects the new
                // state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The service seek position has changed, update the ui

                if (seekBar != null) {

                    // A missing position extra moves the bar to 0.
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped becomes blank if a track title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {

                // Error messages appear in the title slot; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);

            }
        }
    }
}

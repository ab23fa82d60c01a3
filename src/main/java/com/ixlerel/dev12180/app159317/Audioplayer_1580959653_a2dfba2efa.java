/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, while download,
 * cache and progress actions go to AudioCacheService. onCreate builds the playlist at once from
 * resource arrays or, when Playlist.isExpandable says so, asks the PlaylistManager service to load
 * it; the results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and syncs it with the service. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so UI code checks
 * audioService and cacheService for null before use. AudioServiceReceiver turns playback
 * broadcasts into seek bar, button and title updates. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. Context menu groups route
 * to ringtone setting (behind two permission steps), sharing, cache actions and a two-dialog
 * track-info lookup.
 */
package com.ixlerel.dev12180.app159317;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the button click listener and both adapter callbacks, which is why refreshAdapter
 * passes this same object three times to the PlaylistAdapter constructor: once for context, once
 * for track clicks and once for track menus.
 */
public class Audioplayer_1580959653_a2dfba2efa extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.TrackMenuListener

{

    private static boolean restoreEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, applied to the controls container in
     * onToolbarSwatchReady; it stays 0 until a swatch other than -1 arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text pushed through setTrackTitle; it is saved as "StatusText", and several checks
     * compare it with the no_track string to tell a placeholder title from a real one.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the service from the previous start cycle until the next connection
     * arrives.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null only between onStart and onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Holds the cache service once connected; cache menu actions use it when present and fall back
     * to startService with a DOWNLOAD or DELETE intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog (id 2), kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState refreshes it only while the
     * dialog shows, and showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; they are written by fillTrackInfo,
     * saved in onSaveInstanceState and read back in onCreate so the dialog can be refilled after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a lookup is running, which
     * onSaveInstanceState records under "GettingTrackInfo" and onCreate treats as a reason to load
     * the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose StreamInfoTask failed; isNewBadHtml compares against it so
     * the same failing URL is not queried again, and it is saved as "LastBad7Html".
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the playlist comes from the PlaylistManager service instead of being built from
     * resource arrays in onCreate; it decides whether onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Set to false in onCreate and cleared again after any auto play, so the "play first track"
     * branches in onServiceConnected and refreshAdapter only run if something sets it in between.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; it is null until onCreateOptionsMenu keeps the item, and
     * it stays null when refreshNeeded is false because the item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh animation once the menu item exists": startRefreshAnimation sets it
     * when refreshMenuItem is still null, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept at all; it is true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is visible; both the OK button and cancelling that dialog reset it to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; PlaylistManagerReceiver and onServiceConnected may replace
     * it with another instance, so code reads the field at each use instead of caching it.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 is the "not resolved yet" marker; onCreate fills it from AppInfo, and the share text uses
     * it when a track gives no description.
     */
    int appLabelResId = -1;
    /**
     * The pending pair survives the permission dialog, the system settings screen and the
     * permission callback; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, which
     * setAsRingtoneOrSound later receives as its menuItemId argument.
     */
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, created on the first showToast call.
     */
    private Toast toast = null;
    // 0xDFFFFFFF until the toolbar colours are known
    private int activeColor = -536870913;
    /**
     * Colour for shuffle and repeat icons in their "off" state; applyThemeColors derives it from
     * the toolbar theme and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindRequested
     * marks a bind call made but not yet undone, so onStop unbinds even when the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each of these flags gates one context menu entry in onCreateTrackContextMenu and the
     * matching branch in onContextItemSelected; none of them is changed anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: the next tick shows the time view when it is true and hides it when it
     * is false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so work posted from the info-task callbacks runs on the
     * activity's thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once the track is played.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to the playback service and reconciles the two playlists as soon as the
     * service is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read, which can yield null;
            // every use below checks audioService for null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar first reflects
            // whatever the service already holds.
            updateSeekBarState();
            // A paused service on this screen's own playlist restarts the blinking time display so
            // the paused state stays visible after returning to the screen.
            if(audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's object, so the current index and player state are shared and the
                    // adapter shows the service's view of the list.
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the local one; auto
                    // start is turned off so that handing it over does not begin playback.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit "AutoPlayTrack" from the intent wins over the first-track flag; both
                // are consumed here so that a later refreshAdapter call does not play again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if(autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Mode icons are set only after the playlists are reconciled, because
            // loadOrDetermineShuffleMode and loadOrDetermineRepeatMode fall back to the playlist
            // or service values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and tells it which two cache files to use: a shared file and one
     * specific to this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setPlaylistCacheFile("Audioplayer_1580959653_a2dfba2efa_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service went away unexpectedly, so the flag is cleared; onStart will then bind
            // again on the next start.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView stays null until setCurrentTime first looks it up, so early ticks do
            // nothing.
            if(timeCurrentView != null) {
                if(titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so visibility alternates on every tick
                // of the timer.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once a second, re-posting itself only while the
     * service reports playing; updateSeekBarState starts it again when playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the label then shows
                    // "0:00" instead of formatting -1.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Because the next run is scheduled only while playing, a pause or stop
                        // ends the loop after at most one more tick.
                        seekBar.postDelayed(Audioplayer_1580959653_a2dfba2efa.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1580959653_a2dfba2efa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event", built by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends on the shared static checker and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores the saved state, then either builds the playlist
     * or starts the PlaylistManager service; the steps are ordered so that the restored flags are
     * known before the playlist path is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audioplayer_1580959653_a2dfba2efa_activity_title);
        // The controls come from a ViewStub; -1 for the inflated id leaves the inflated root with
        // the id from its own layout, and a null inflate result hides the stub.
        ViewStub vs = this.findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if(vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton b1 = this.findViewById(R.id.prev);
        if(b1 != null) {
            b1.setOnClickListener(this);
        }

        ImageButton b2 = this.findViewById(R.id.next);
        if(b2 != null) {
            b2.setOnClickListener(this);
        }

        ImageButton b3 = this.findViewById(R.id.indicator_shuffle);
        if(b3 != null) {
            b3.setOnClickListener(this);
        }

        ImageButton b4 = this.findViewById(R.id.indicator_repeat);
        if(b4 != null) {
            b4.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the list is used here without a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appLabelResId == -1) {
            this.appLabelResId = AppInfo.getLabelResId(this);
        }

        boolean gettingTrackInfo;
        // A saved bundle means the activity is being recreated, for example after a rotation, so
        // the track-info state, the status title and the refresh flags are carried over.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was interrupted, which counts as "getting track info"
            // even if the dialog was not yet showing.
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight to the title view, so the title is right before
            // the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Auto play is read only on a fresh start, so recreating the activity does not start the
        // track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirstTrack = false;
        // When the PlaylistManager is already loading or expanding, a second LOAD is not started
        // and the result is awaited through PlaylistManagerReceiver.
        if(!Audioplayer_1580959653_a2dfba2efa_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580959653_a2dfba2efa_track_types, R.array.Audioplayer_1580959653_a2dfba2efa_track_files);
            if(this.playlistIsExpandable) {
                this.refreshNeeded = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 when track info was
                // showing or being fetched; for example, recreating the activity with the info
                // dialog open sends 0.
                long maxAgeMilliseconds = !this.showingTrackInfo && !gettingTrackInfo?86400000L:0L;
                Intent intent1 = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.LOAD", (Uri)null, this, Audioplayer_1580959653_a2dfba2efa_PlaylistManager.class);
                intent1.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580959653_a2dfba2efa_playlist.json");
                intent1.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                this.startService(intent1);
            } else {
                // A playlist that is not expandable is built right away from the four resource
                // arrays, with the saved modes and the class name as its id, and shown at once.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.storageKey = "Audioplayer_1580959653_a2dfba2efa/playlist_20";
                pl = pl.withResources(this, R.array.Audioplayer_1580959653_a2dfba2efa_track_files, R.array.Audioplayer_1580959653_a2dfba2efa_track_titles, R.array.Audioplayer_1580959653_a2dfba2efa_track_descriptions, R.array.Audioplayer_1580959653_a2dfba2efa_track_types);
                pl.type = Playlist.PlaylistType.AUTOMATIC;
                pl.shuffleMode = this.loadOrDetermineShuffleMode();
                pl.repeatMode = this.loadOrDetermineRepeatMode();
                pl.playlistId = this.getClass().getName();
                this.playlist = pl.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are worked out again only on a fresh start,
            // because a recreated activity already restored them from the bundle.
            if(savedInstanceState == null) {
                this.refreshNeeded = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580959653_a2dfba2efa_track_types, R.array.Audioplayer_1580959653_a2dfba2efa_track_files);
            }

            // If the manager is in the middle of an expansion, the refresh animation is requested;
            // it is deferred until the menu item exists.
            if(Audioplayer_1580959653_a2dfba2efa_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is the platform's music stream, so the hardware volume keys control playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(disp != null) {
            this.lastRotation = disp.getRotation();
        }

        // -1 tells applyThemeColors to resolve the title colour from the toolbar theme, because
        // the toolbar swatch is not known yet.
        this.applyThemeColors(-1);
    }

    /**
     * Puts the current playlist into the adapter, restores the saved scroll position and then
     * carries out any pending auto play; it is called after each change of the playlist field.
     */
    private void refreshAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity in its three roles; later
            // calls only swap the playlist so the adapter instance stays the same.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1580959653_a2dfba2efa));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            boolean canPlayPlaylist;
            // Auto play happens only when the service reports isLoaded, or when it is paused on a
            // different playlist. For example, a service paused on this very playlist is left
            // alone, but the request is still consumed.
            if(this.autoPlayTrack >= 0) {
                canPlayPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isLoaded() || this.audioService.isPaused() && !canPlayPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending first-track request the method returns early and leaves
                // autoPlayFirstTrack untouched.
                if(!this.autoPlayFirstTrack) {
                    return;
                }

                canPlayPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isLoaded() || this.audioService.isPaused() && !canPlayPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirstTrack = false;
        }

    }

    /**
     * A named preferences file, not the per-activity file that getPreferences uses, so any screen
     * opening the same name reads the same shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", 0);
    }

    /**
     * The fallbacks to the playlist, the service or OFF apply only when getModePreferences returns
     * null, because loadRepeatMode otherwise defaults to OFF.
     */
    private Playlist.RepeatMode loadOrDetermineRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same fallback order as for the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadOrDetermineShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences pm = this.getModePreferences();
        if(pm != null) {
            String modeStr = pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(modeStr);
        }

        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences pm = this.getModePreferences();
        if(pm != null) {
            String modeStr = pm.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            return Playlist.ShuffleMode.valueOf(modeStr);
        }

        return null;
    }

    /**
     * Reads the per-activity "listIndex" written by saveListScroll; the default of 0 scrolls to
     * the top.
     */
    private void restoreListScroll() {
        SharedPreferences pm = this.getPreferences(0);
        if(pm != null) {
            int index = pm.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, the player state and the current track in the
     * per-activity preferences; onPause calls it, and so does refresh before the list is replaced.
     */
    private void saveListScroll() {
        if(this.layoutManager != null) {
            int pid;
            SharedPreferences pm;
            SharedPreferences.Editor pe2;
            // The labelled block only exists to leave early when the preferences or the editor are
            // missing.
            label32: {
                pid = this.layoutManager.findFirstCompletelyVisibleItemPosition();
                // -1 means no row is fully visible, for example when one tall row fills the
                // screen, so 0 is stored.
                if(pid == -1) {
                    pid = 0;
                }

                pm = this.getPreferences(0);
                if(pm != null) {
                    pe2 = pm.edit();
                    if(pe2 == null) {
                        return;
                    }
                    break label32;
                }

                return;
            }

            pe2.putInt("listIndex", pid);
            if(this.playlist != null) {
                pe2.putString("playerState", this.playlist.playerState.name());
                pe2.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are on disk before onPause returns.
            pe2.commit();
        }

    }

    /**
     * Most service-driven UI updates and all receiver handling are gated on this: the service must
     * exist and hold a playlist that matches the one shown.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again.
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services, registers the local broadcast receivers and refreshes the seek bar each
     * time the screen becomes visible; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so that a second onStart, or playTrack, does not
        // bind again while the first connection is pending.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The field takes the result of bindService at once, which lets onStop unbind even if
            // onServiceConnected has not run yet.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Local broadcasts only, through LocalBroadcastManager, so these receivers see intents
        // sent within this app's process.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // At this point audioService may still be the reference from the previous start cycle, so
        // the seek bar can show old service state until the new connection replaces it.
        this.updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the sync task, both bindings and all three receivers, and forgets the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistIsExpandable && !Audioplayer_1580959653_a2dfba2efa_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested also triggers the unbind, so a bind that never connected is still
        // released.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle and updateSeekBarState look them up again
        // on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and stops the blink timer so neither calls back into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if(this.titleBlinkTimer != null) {
            this.titleBlinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The track-info fields are saved even when empty, so onCreate can restore them without
     * checks; the scroll offset is saved only when the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        int y;
        // The scroll offset is read live from the dialog's scroll view; without the dialog,
        // onCreate falls back to 0.
        if(this.showingTrackInfo
                && this.trackInfoView != null) {
        	View sv = this.trackInfoView.findViewById(R.id.scrollview);
        	if(sv != null) {
        		y = sv.getScrollY();
        		this.trackInfoScrollY = y;
        		outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        	}
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change, when the framework asks for state to retain; onPause
        // clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad manager is resumed only on a restart with an expandable playlist.
        if(this.playlistIsExpandable) {
            AdManager.resume();
        }

    }

    /**
     * Routes transport and mode buttons; controls that act on playback go through service intents,
     * so they need a connected service, while prev and next fall back to moving the local
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id1 = view.getId();
            if(id1 == R.id.play) {
                if(this.audioService != null) {
                    // Pressing play hands the local playlist to the service and starts its play
                    // action at the playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent id = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    id.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    id.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                    this.startService(id);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id1 == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id1 == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id1 == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn to show it.
                if(this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id1 == R.id.next) {
                if(this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id1 == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, using the stored mode as the
                // current state, and shows a toast naming the new one.
                if(this.loadOrDetermineShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id1 == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.loadOrDetermineRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * A missing TelephonyManager counts as a phone; phone type 0, PHONE_TYPE_NONE, counts as a
     * device without telephony, which hides and refuses the ringtone option.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no separate write-settings grant to ask for, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Accepts only 1, 2 and 4, the RingtoneManager types for ringtone, notification and alarm;
     * anything else throws, so menu group 3 must be mapped to 4 before this method is called.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch(type) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(nameResId);
    }

    /**
     * Checks, in order, external storage, the playlist, the item, a live source and phone
     * capability, and shows one toast for the first check that fails; otherwise it hands the item,
     * its folder and the type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int menuItemId, int type) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(menuItemId)) {
                    item = this.playlist.getItem(menuItemId);
                }

                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(this.isCellularPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The menu group picks the action and the item id is the playlist index of the track. An id of
     * -1 and unknown groups go to super. Groups 14, 15 and a started download in group 11 leave
     * the switch with break and reach the analytics calls; the other groups return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem listItem;
            Intent intent;
            switch(item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first need write-settings access; without it
                    // requestWriteSettings sends the user to the system screen. For example, group
                    // 3 then goes through onActivityResult(50), requestStoragePermission(3, id)
                    // and finally setAsRingtoneOrSound(id, 4).
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, id);
                        } else {
                            this.requestWriteSettings(1, id);
                        }
                    }
                    return true;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, id);
                        } else {
                            this.requestWriteSettings(2, id);
                        }
                    }
                    return true;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, id);
                        } else {
                            this.requestWriteSettings(3, id);
                        }
                    }
                    return true;
                case 4:
                    if(this.shareEnabled) {
                        String name1 = "";
                        intent = null;
                        if(this.playlist != null) {
                            listItem = this.playlist.getItem(id);
                            if(listItem != null) {
                                name1 = this.describeItem(listItem);
                                // describeItem returns "" for an item with neither title nor URI,
                                // in which case the share text falls back to the app label.
                                if(name1.length() == 0) {
                                    name1 = this.getString(R.string.listening_to, new Object[]{AppInfo.getLabel(this, this.appLabelResId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", name1);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if(this.playlist != null) {
                        listItem = this.playlist.getItem(id);
                        if(listItem != null) {
                            // Remembers the item and shows the progress dialog; onPrepareDialog
                            // for dialog 3 then picks the info task that fits the item's source.
                            this.trackInfoItem = listItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if(this.playlist != null) {
                        listItem = this.playlist.getItem(id);
                        // Downloads a cacheable, non-live item and plays it when done. The play
                        // intent is wrapped in a PendingIntent with a fresh request code from
                        // IdGenerator, so several pending downloads do not share one
                        // PendingIntent.
                        if(listItem != null && listItem.isCacheable() && !listItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = listItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }

                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580959653_a2dfba2efa_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
                            }

                            // The playlist load intent travels inside the play intent as a
                            // PendingIntent, with the manager prefix and playlist id next to it.
                            Intent loadIntent = Audioplayer_1580959653_a2dfba2efa_PlaylistManager.createLoadIntent(this, "Audioplayer_1580959653_a2dfba2efa_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoPlayIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the same URI
                                // and autoplay PendingIntent.
                                if(this.cacheService != null) {
                                    this.cacheService.enqueueDownload(listItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", listItem.uri);
                                    serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(serviceIntent);
                                }
                                break;
                            }

                            // Reached only when getService returned null for the play intent.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case 12:
                    if(this.playlist != null) {
                        listItem = this.playlist.getItem(id);
                        // Plain download, without autoplay, for a cacheable item that is not a
                        // live stream.
                        if(listItem != null && listItem.isCacheable() && !listItem.source.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(listItem.uri);
                            } else {
                                intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service; without one this group does nothing.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem player = this.playlist.getItem(id);
                        if(player != null) {
                            this.cacheService.cancelDownload(player.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(id);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the item
                    // can be played, and they first turn auto start off.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(id)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(id)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean refreshList = false;
                        // Resets the stored progress of the item to 0; if it is the service's
                        // playlist the player also seeks to 0. Either way the list is redrawn so
                        // the progress display updates.
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(id)) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            }
                            refreshList = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            refreshList = true;
                        }

                        if(refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent that starts the service.
                            if(this.cacheService == null) {
                                intent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    /**
     * Reusing one Toast makes a quick series of messages replace each other's text instead of
     * queueing; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Builds the per-track context menu; the group ids used here (6, 1, 2, 3, 4) must match the
     * cases in onContextItemSelected, and the item id carries the playlist index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if(this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem listItem = this.playlist.getItem(itemId);
            if(listItem != null) {
                menu.setHeaderTitle(listItem.title);
                // Track info is offered only when the item itself could be fetched; otherwise the
                // header falls back to the generic title.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isCellularPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings; the positive
     * button opens the system screen for this package, and both negative and cancel clear the
     * pending request.
     */
    private void requestWriteSettings(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingRingtoneType = itemIndex;
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // -2 and -1 are the dialog's negative and positive buttons;
                    // showPermissionDialog attaches this one listener to both buttons, so which is
                    // how they are told apart.
                    case -2:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        // Result is handled in onActivityResult with request code 50
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onPositive, onCancel);
    }

    /**
     * The permission type doubles as the request code, which lets onRequestPermissionsResult map
     * 1, 2 and 3 back to ringtone types 1, 2 and 4. A rationale dialog is shown first when the
     * platform asks for one.
     */
    private void requestStoragePermission(int permissionType, int menuItemId) {
        this.pendingPermissionType = permissionType;
        this.pendingRingtoneType = menuItemId;
        // 0 is PERMISSION_GRANTED, so any other value means storage access still has to be
        // requested.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -1:
                                // Uses the stored pending type as the request code, since the
                                // dialog callback has no direct access to the arguments.
                                ActivityCompat.requestPermissions(Audioplayer_1580959653_a2dfba2efa.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), onPositive, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // With storage access already granted the action runs at once, mapping group 3 to
            // alarm type 4, and the pending pair is cleared because no callback will follow.
            int ringtoneType;
            switch(permissionType) {
                case 1:
                    ringtoneType = 1;
                    this.setAsRingtoneOrSound(menuItemId, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setAsRingtoneOrSound(menuItemId, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setAsRingtoneOrSound(menuItemId, ringtoneType);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Starts a fresh expansion: an empty playlist with the saved modes is handed to the manager
     * through setCurrentPlaylist, the four resource array ids go in the intent, and the result is
     * saved after expanding. The animation ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audioplayer_1580959653_a2dfba2efa_PlaylistManager.class);
        Playlist.PlaylistExpander pl;
        pl = new Playlist.PlaylistExpander(this);
        pl.storageKey = "Audioplayer_1580959653_a2dfba2efa/playlist_20";
        pl.type = Playlist.PlaylistType.AUTOMATIC;
        pl.shuffleMode = this.loadOrDetermineShuffleMode();
        pl.repeatMode = this.loadOrDetermineRepeatMode();
        pl.playlistId = this.getClass().getName();
        Audioplayer_1580959653_a2dfba2efa_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580959653_a2dfba2efa_track_files);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580959653_a2dfba2efa_track_titles);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580959653_a2dfba2efa_track_descriptions);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580959653_a2dfba2efa_track_types);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580959653_a2dfba2efa_playlist.json");
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The share action is pinned to the toolbar, where 2 means always show it as an action; the
     * refresh item is kept only when refreshNeeded, and a deferred refresh animation starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(2);
            }

            if(menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu
     * opens, so changes made with the buttons show up here as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int id;
        if(shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                id = this.loadOrDetermineShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleModeMenu = subMenu.findItem(id);
                if(shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadOrDetermineRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // "off" entry.
                id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeMenu = subMenu.findItem(id);
                if(repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; the shuffle entries leave handled false, so
     * super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so refreshAdapter can put the
                // list back where it was once the expansion arrives.
                this.saveListScroll();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one, otherwise
                // from the playlist's current item. For example, title "Song" with showUri true
                // gives listening_to("Song") followed by a space and the URI; the no_track
                // placeholder is never used as a title.
                String sendIntent = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String pos = this.audioService.getTrackTitle();
                    if(pos != null && pos.length() > 0 && !pos.equals(this.getString(R.string.no_track))) {
                        sendIntent = this.getString(R.string.listening_to, new Object[]{pos});
                    }

                    AudioItem songUri = this.audioService.getCurrentItem();
                    if(songUri != null && songUri.showUri()) {
                        if(sendIntent.length() > 0) {
                            sendIntent = sendIntent + " ";
                        }

                        sendIntent = sendIntent + songUri.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem song = this.playlist.getCurrentItem();
                    sendIntent = this.describeItem(song);
                }

                // With nothing to describe, the text falls back to listening_to with the app
                // label.
                if(sendIntent.length() == 0) {
                    sendIntent = this.getString(R.string.listening_to, new Object[]{AppInfo.getLabel(this, this.appLabelResId)});
                }

                Intent sendIntent1 = new Intent("android.intent.action.SEND");
                sendIntent1.setType("text/plain");
                sendIntent1.putExtra("android.intent.extra.TEXT", sendIntent);
                this.startActivity(sendIntent1);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is refilled each time it is shown; dialog 3 starts the info lookup that ends by
     * replacing it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider, text) shows only when its string is
                    // non-empty. fillTrackInfo always sets artist, album and year to "", so after
                    // a lookup only title, stream info and description can appear.
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so that it runs after layout, once the
                                // scroll view knows the height of its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses a lookup by source: live streams use StreamInfoTask unless their URL failed
            // last time, assets use AssetInfoTask on a file descriptor, and everything else uses
            // RemoteInfoTask. Each success ends in showTrackInfo, and each failure removes dialog
            // 3 and shows a toast.
            case 3: {
                final AudioItem infoItem = this.trackInfoItem;
                if(infoItem != null) {
                    if(infoItem.source.isLive()) {
                        // A live stream whose URL already failed skips the network lookup and
                        // shows the plain item info at once.
                        if(this.isNewBadHtml(infoItem.uri)) {
                            this.trackInfoItem = infoItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(TrackMetadata metadata) {
                                    showTrackInfo(infoItem, metadata);
                                }

                                @Override
                                public void onTrackInfoFailed(String url) {
                                    // A failed stream lookup still shows the dialog, with empty
                                    // metadata, and records the URL so the next request skips the
                                    // lookup.
                                    lastBad7HtmlUrl = url;
                                    showTrackInfo(infoItem, TrackMetadata.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                            return;
                        }

                        this.showTrackInfo(infoItem, TrackMetadata.empty());
                        return;
                    }

                    this.trackInfoItem = infoItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackMetadata metadata) {
                            showTrackInfo(infoItem, metadata);
                        }

                        @Override
                        public void onTrackInfoFailed(String url) {
                            // For assets and remote files a failure clears the lookup state and,
                            // through the handler, closes the progress dialog and shows the error
                            // toast.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    };
                    if(infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "music" with URI "a.mp3" gives "music/a.mp3", while a null or empty
                            // folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd can throw IOException, for example when the asset is
                            // compressed or missing; the catch below then reports the same error
                            // as a failed lookup.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.uri});
                    return;
                }

                // Reached when dialog 3 is prepared without an item, for example if it is restored
                // after the lookup state was cleared; the dialog is then removed again.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * The framework creates each dialog id once and keeps it, so the fixed parts are built here
     * while the changing text is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // trackInfoView is inflated once per creation of dialog 2 and kept, so
                // onPrepareDialog and onSaveInstanceState can reach its subviews.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so it is built fresh on the next request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if(trackInfoTask != null) {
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
     * Clears the lookup state at once, then, through the handler, swaps the progress dialog for
     * the info dialog, starting at scroll offset 0; it may be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Turns a lookup result into the strings dialog 2 shows. Real metadata adds its description to
     * the title, separated by a blank line, and builds five lines of stream statistics; empty
     * metadata leaves just the item title and no statistics.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The empty marker is compared by reference with what TrackMetadata.empty() returns, so a
        // metadata object that is merely blank still counts as real.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, title "Radio" with description "Jazz" gives "Radio", two line
            // separators, then "Jazz"; with an empty description the title is used alone.
            this.trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + newline + newline + metadata.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * bgColor -1 means no swatch colour, so the controls keep their background; the title colour
     * is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if(bgColor != -1) {
            this.controlsBackgroundColor = bgColor;
            LinearLayout controlsContainer = this.findViewById(R.id.music_controls);
            if(controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    /**
     * Tints the transport controls with activeColor and the shuffle and repeat icons with
     * inactiveColor. titleColor -1 resolves the colour from the toolbar theme; when there is no
     * toolbar theme either, activeColor keeps its earlier value.
     */
    private void applyThemeColors(int titleColor) {
        int toolbarTheme;
        if(titleColor == -1) {
            toolbarTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                titleColor = ThemeAttrs.getDefaultColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.activeColor = titleColor;
            }
        } else {
            this.activeColor = titleColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's derived
        // inactive colour only when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.activeColor);
        }

        ImageView playImageView = this.findViewById(R.id.play);
        if(playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = this.findViewById(R.id.pause);
        if(pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }

    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * the static setCurrentPlaylist call, made before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.action.SAVE", (Uri)null, this, Audioplayer_1580959653_a2dfba2efa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580959653_a2dfba2efa_playlist.json");
        Audioplayer_1580959653_a2dfba2efa_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Request codes 1 to 3 are the permission types from requestStoragePermission and map to
     * ringtone types 1, 2 and 4. An empty result array, as for an interrupted request, counts as
     * denied. The pending pair is always cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is not used; the permission is
     * checked again, and if it is now granted the pending request moves on to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "Title (Album, Artist, Year) uri" and leaves out empty parts. The item's extra field
     * is used as the year. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". With no title only the URI is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            String itemAlbum = item.album;
            String itemArtist = item.artist;
            String itemYear = item.extra;
            boolean toDisplay = itemAlbum != null && itemAlbum.length() > 0;
            boolean displayArtist = itemArtist != null && itemArtist.length() > 0;
            boolean displayYear = itemYear != null && itemYear.length() > 0;
            str = item.title;
            if(toDisplay || displayArtist || displayYear) {
                str = str + " (";
                if(toDisplay) {
                    str = str + itemAlbum;
                    if(displayArtist) {
                        str = str + ", " + itemArtist;
                    }

                    if(displayYear) {
                        str = str + ", " + itemYear;
                    }
                } else if(displayArtist) {
                    str = str + itemArtist;
                    if(displayYear) {
                        str = str + ", " + itemYear;
                    }
                } else if(displayYear) {
                    str = str + itemYear;
                }

                str = str + ")";
            }

            if(item.showUri()) {
                if(str.length() > 0) {
                    str = str + " ";
                }

                str = str + item.uri;
            }
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            str = item.uri;
        }

        // A null item, or one with neither title nor URI, yields "", which callers treat as "fall
        // back to the app label".
        if(str.length() > 0) {
            str = this.getString(R.string.listening_to, new Object[]{str});
        }
        return str;
    }

    /**
     * Negative ids from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int itemId) {
        if(itemId >= 0) {
            this.playTrack(itemId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and starts playing the given
     * index. If the service is not bound yet, the same play intent is used to bind it, and
     * onServiceConnected refreshes the UI when the connection arrives.
     */
    private void playTrack(int itemId) {
        if(this.playlist != null) {
            // The local index is set first so the adapter highlights the chosen row even when no
            // service is available.
            this.playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(itemId);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
            this.startService(intent);
            // Clearing the cached title view lets updateSeekBarState replace the title with the
            // new track's name.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarState();
            }
        }

    }

    /**
     * Without the menu item the animation cannot start yet, so the request is stored in
     * refreshInProgress for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * False for a null URL or for the URL whose stream lookup failed last; for example, after "u1"
     * failed, isNewBadHtml("u1") is false and isNewBadHtml("u2") is true.
     */
    boolean isNewBadHtml(String response) {
        return response != null && !response.equals(this.lastBad7HtmlUrl);
    }

    /**
     * SHUFFLE only changes the tint to activeColor; the other modes reset the drawable and tint it
     * with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the local playlist and the service playlist, then stores it and shows
     * the optional toast. Shuffling reorders the local playlist, and the service playlist is
     * shuffled separately only when it does not contain the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist mediaPlaylist;
        if(this.audioService != null) {
            mediaPlaylist = this.audioService.getPlaylist();
        } else {
            mediaPlaylist = null;
        }

        if(mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !mediaPlaylist.contains(this.playlist))) {
                mediaPlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences pm = this.getModePreferences();
        if(pm != null) {
            SharedPreferences.Editor pe = pm.edit();
            if(pe != null) {
                pe.putString("PLAYLIST_MODE", mode.name());
                pe.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with
     * activeColor, and OFF is tinted with inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(accentColor);
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service before the local playlist, then stores it in the mode
     * preferences under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences pm = this.getModePreferences();
        if(pm != null) {
            SharedPreferences.Editor pe = pm.edit();
            if(pe != null) {
                pe.putString("REPEAT_MODE", mode.name());
                pe.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * One listener serves both buttons, and the cancel listener covers dismissal by back press or
     * an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setTotalTime(String timeText) {
        if(this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }

    }

    /**
     * Refreshes the seek bar, the times, the title and the buttons from the service, looking up
     * the seek bar anew each time; when the service is missing or plays another playlist, the
     * controls are reset and disabled.
     */
    private void updateSeekBarState() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when it is missing or still the no_track
                    // placeholder, so a now-playing text that arrived by broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    String time = "0:00";
                    int total = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and shows as "0:00".
                    if(total != -1) {
                        this.seekBar.setProgress(total);
                        time = TimeFormatter.format(total);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(time);
                    total = this.audioService.getDuration();
                    this.setTotalTime(total != -1?TimeFormatter.format(total):"0:00");
                    // Starts the once-a-second progress loop; progressRunnable keeps it going only
                    // while playback lasts.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; it seeks only for changes made by the
                // user, and only while this playlist is the service's.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void setCurrentTime(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this screen's playlist is the one playing; in every other case
        // play shows. 8 is GONE and 0 is VISIBLE.
        boolean visible = playing && this.isCurrentPlaylistActive();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(visible) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(visible) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * The time view is forced visible after stopping, because the blink may have stopped in its
     * hidden phase.
     */
    private void stopTitleBlink() {
        if(this.titleBlinkTimer != null && this.timeCurrentView != null) {
            this.titleBlinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }

    }

    private void startTitleBlink() {
        if(this.titleBlinkTimer != null) {
            this.titleBlinkTimer.start();
        }
    }

    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIcon(this.loadOrDetermineShuffleMode());
        this.updateRepeatIcon(this.loadOrDetermineRepeatMode());
    }

    /**
     * A cache entry counts only if the cache service is bound, the name is non-empty and the file
     * exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    // Keeps the service playlist and the loaded playlist on the same current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if(this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.reset();
                if(!servicePlaylist.isSameAs((Object)this.playlist)) {
                    if(!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service is
                    // actually playing; for example, after a reorder the index is looked up again
                    // in the loaded playlist.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded playlist, leaves its current index
                    // unchanged.
                    if(loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // The service gets the loaded playlist even when it had none before; only the early
            // return above, for a playlist that does not match, skips this.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns service broadcasts into UI updates, and ignores all of them while the service plays
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isCurrentPlaylistActive()) {
                return;
            }

            if("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing already shows the pause button and clears the time, before
                        // playback actually starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop blanks a real title but keeps the no_track placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row markers follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder; a non-empty one that arrives
                // while the service is stopped is blanked, unless the title already shows the
                // placeholder.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs no handling here; only ERROR shows its message in the title.
            if(!"com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * LOADED and EXPANDED both replace the playlist and keep the current shuffle and repeat modes;
     * NOT_LOADED starts an expansion instead; an ERROR with ERROR_EXPANDING status stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean canPlay = true;
            if("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // canPlay is false when there is no service, or when the service holds a playlist
                // that does not match the current one, so the service playlist is replaced only
                // when that is safe.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    canPlay = false;
                }

                // The modes are read before the playlist field is replaced, because the fallbacks
                // read the old playlist.
                Playlist.RepeatMode oldRepeatMode = loadOrDetermineRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadOrDetermineShuffleMode();
                Playlist currentPlaylist = Audioplayer_1580959653_a2dfba2efa_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved right away, with the modes just applied.
                    savePlaylist();
                    if(canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBarState();
                    if(audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays.
                expandPlaylist();
                return;
            }

            if("com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    canPlay = false;
                }

                Playlist.RepeatMode oldRepeatMode = loadOrDetermineRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadOrDetermineShuffleMode();
                Playlist currentPlaylist = Audioplayer_1580959653_a2dfba2efa_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if(canPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
                return;
            }

            if(!"com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev12180.app159317.Audioplayer_1580959653_a2dfba2efa.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    // Reconciles cache item states with the playlist and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because both callbacks read every field through it.
         */
        Audioplayer_1580959653_a2dfba2efa activity;

        /**
         * Runs off the main thread. For each track it drops pins whose file is gone or should not
         * be kept, pins or resets downloaded files, starts queued downloads when auto download is
         * on, and marks playing, streaming or paused states. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            int count;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.keepDownloaded();
                boolean autoDownload = CacheSettings.autoDownload();
                if(activity.audioService != null) {
                    boolean isPlayingService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no track
                    // counts as current.
                    AudioItem currentAI = isPlayingService?activity.audioService.getCurrentItem():AudioItem.emptyItem();
                    count = activity.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentAI);
                            if(activity.cacheService.isCached(itemUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(itemUri);
                                if(ci.pinned) {
                                    // A pinned entry loses its pin unless files are kept and the
                                    // cached file still exists.
                                    if(!(keepFiles && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned download gets pinned when it is kept and on
                                    // disk, and otherwise falls back to NONE.
                                    if(keepFiles && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState cs = ci.state;
                                if(autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!isPlayingService || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(isPlayingService && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download states are reconciled; no track
                    // counts as playing.
                    count = activity.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String itemUri = item.uri;
                            if(activity.cacheService.isCached(itemUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(itemUri);
                                if(ci.pinned) {
                                    if(keepFiles && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUri, false);
                                } else {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(keepFiles && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            if(!this.isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}

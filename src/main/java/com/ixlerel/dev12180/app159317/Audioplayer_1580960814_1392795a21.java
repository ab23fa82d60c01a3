/*
 * Shows a playlist of audio tracks built from the activity's resource arrays and drives playback
 * of it through a bound AudioService. An AudioCacheService handles downloads, and a
 * PlaylistManager service loads, expands and saves the list as JSON. onCreate either builds the
 * playlist at once or asks the manager to load it; the manager's later broadcasts replace the
 * playlist through PlaylistManagerReceiver. onStart binds both services and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them. The service connection,
 * refreshList and the receivers reconcile the activity's playlist with the one the service holds,
 * and start any requested autoplay once both exist. A row's context menu can share a track, show
 * its metadata in a dialog filled by background tasks, or pass it to SetRingtoneService after the
 * write-settings and storage permission steps.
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
 * The activity is the click listener for the player buttons wired in onCreate and the adapter's
 * row-click and context-menu listener, so user input from controls and rows lands in onClick,
 * onItemClick and onContextItemSelected.
 */
public class Audioplayer_1580960814_1392795a21 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone, notification or alarm request that was waiting for that grant.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
     * the track-info dialog is shown after the progress dialog finishes fetching metadata.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Context-menu group for "track info"; it is kept apart from groups 1 to 4 (ringtone,
     * notification, alarm, share) and 11 to 19, which onContextItemSelected decodes as other
     * actions.
     */
    private static final int LIST_GROUP_TRACK_INFO = 6;

    private static boolean sAutoPlayEnabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int accentColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Audioplayer_1580960814_1392795a21.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the contents of the track-info dialog. This lets onPrepareDialog
     * fill it and onSaveInstanceState carry it across recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. Non-null means the progress dialog is in flight; it
     * is saved as a parcelable and restored in onCreate, and onPrepareDialog reads it to choose a
     * fetch task.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by the task callbacks.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live track's uri by isNewHtml. When they are equal, the live branch of
     * onPrepareDialog skips the network fetch and shows the dialog with an empty result. The field
     * is saved and restored with instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays need the PlaylistManager to expand them. It decides whether
     * onCreate sends LOAD, whether onStop saves to file, and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; refreshList
     * and onServiceConnected clear it after one attempt.
     */
    private boolean pendingAutoStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view shows progress while the playlist expands; it
     * stays null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshing runs before the options menu exists, so onCreateOptionsMenu can
     * start the progress once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it,
     * onSaveInstanceState persists it, and in onCreate it drops the playlist load's max age to 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and sharing uses it to name the
     * app when a track has no text.
     */
    int appInfoId = -1;
    /**
     * pendingRequestType and pendingTrackIndex carry one sound request across the rationale
     * dialog, the system settings screen and the permission callback. Types are the menu groups 1
     * (ringtone), 2 (notification) and 3 (alarm), and -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The two colours start equal and are overwritten by applyColors. Mode icons use textColor
     * when shuffle or repeat is on and indicatorColor when it is off.
     */
    private int textColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from a bindService
     * call onward, so onStop unbinds a connection that was requested even if it never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flips on each blink tick, so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * recreation does not replay it; -1 means none. The first of onServiceConnected or refreshList
     * that has both a playlist and the service consumes it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * The connection to AudioService adopts or hands over the playlist on connect, then runs any
     * pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through its service field; the null checks below
            // cover a get() that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled so the seek bar and title
            // reflect what the service is doing right away.
            refreshPlayerUi();
            // A paused session of this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Reconciles the lists. If the service already has a non-empty playlist that isSameAs
            // this one, the activity adopts the service's instance, keeping its current index and
            // state. If the service has none or an empty one, it receives this playlist. If it
            // holds a different non-empty list, both are left alone.
            if (playlist != null && audioService != null) {
                Playlist newlist = audioService.getPlaylist();
                if (newlist != null && newlist.size() != 0) {
                    if (playlist.isSameAs(newlist)) {
                        playlist = newlist;
                        audioService.startIndex = 0;
                        // Autoplay is switched off on every handover so the service does not start
                        // on its own; playback starts only through playTrack or the play button.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay track wins over the plain auto-start of track 0, and both
                // flags are cleared so the request runs once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }
            // Mode icons are redrawn last because getShuffleMode and getRepeatMode can fall back
            // to the service once it is connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * The connection to AudioCacheService selects the shared cache file and folds this activity's
     * own cache file into it each time the service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1580960814_1392795a21_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache task is dropped with the connection because it worked against the service
            // that is now gone.
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Each blink tick toggles the current-time view while playback is paused; startBlink starts
     * it, and resetBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The state shown on this tick is the current value, and the flag then flips.
                // Starting from false, the first tick hides the time and the second shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress poll. Each run copies the service position into the seek bar and time text, and it
     * posts itself again after 1000 ms only while the service reports playing. A pause or stop
     * therefore ends the loop, and refreshPlayerUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the text falls back to "0:00" instead
                    // of formatting -1.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title with any artist, album and year in
     * parentheses, then the uri if the track has a URL. For example, title "Song", artist "A", no
     * album and year "1999" gives "Song (A, 1999)". Without a title only the uri is used, and when
     * nothing applies the empty string is returned unwrapped.
     */
    private String buildListeningText(AudioItem track) {
        String listeningText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // The parenthesised part lists only the fields that are non-empty, in the order
                // artist, album, year, joined by ", ". With only an album it reads "Song (Album)".
                if (useArtist || useAlbum || useYear) {
                    String details = title + " (";
                    if (useArtist) {
                        details = details + artist;
                        if (useAlbum) {
                            details = details + ", " + album;
                        }
                        if (useYear) {
                            details = details + ", " + year;
                        }
                    } else if (useAlbum) {
                        details = details + album;
                        if (useYear) {
                            details = details + ", " + year;
                        }
                    } else if (useYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // URL-backed tracks also get the uri appended after a space, so the recipient has
                // the stream address as well as the name.
                if (track.hasUrl()) {
                    listeningText = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    listeningText = title;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                listeningText = track.uri;
            }
        }
        // Returning the bare empty string lets callers detect "nothing to say" and substitute the
        // app name before wrapping it in listening_to.
        if (listeningText.length() == 0) {
            return listeningText;
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Stores the request first so any later callback can finish it. Without storage permission it
     * either explains why (rationale dialog) or asks directly, using the type as the request code
     * so onRequestPermissionsResult can map it back. With permission it applies the sound at once.
     * Menu type 3 becomes ringtone type 4, the value typeLabel treats as the alarm sound.
     */
    private void requestSetSound(int type, int position) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are the dialog's negative and positive button ids. Only the
                        // positive button goes on to the system permission request; any other
                        // outcome discards the pending request.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audioplayer_1580960814_1392795a21.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending fields still set; the permission callback or the dialog
                // handlers consume or clear them.
                return;
            }
            // The request code is the menu type (1, 2 or 3), which onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                applySound(position, 1);
                break;
            case 2:
                applySound(position, 2);
                break;
            case 3:
                applySound(position, 4);
                break;
            default:
                break;
        }
        // After an immediate apply, nothing is left pending.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Fills the track-info fields for a live stream and opens the dialog. It clears the task and
     * pending track first, then posts the UI work to the handler created with the activity, so it
     * runs on that thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcasting;
                    // A null result and the shared empty() result both mean no stream data was
                    // obtained: the dialog shows only the track title and the stream section stays
                    // hidden.
                    if (result != null && result != DownloadResult.empty()) {
                        String property = System.getProperty("line.separator");
                        // A non-empty stream title is placed after a blank line. Title "Radio"
                        // with stream title "Now on air" becomes "Radio", two line separators,
                        // then "Now on air".
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? track.title + property + property + result.getStreamTitle() : track.title;
                        // The stream section is five lines: online or offline status, current
                        // listeners against the limit, peak listeners, maximum listeners and
                        // bitrate, each from the fetched result.
                        shoutcasting = new StringBuilder()
                                .append(getString(result.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(property)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.listenerLimit)))
                                .append(property)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                                .append(property)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                                .append(property)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    } else {
                        trackInfoTitle = track.title;
                        shoutcasting = "";
                    }
                    trackInfoShoutcast = shoutcasting;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for a
                    // live stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Marks shuffle on with textColor and off with indicatorColor, so the state shows by tint; the
     * icon drawable stays the plain shuffle one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.textColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, draws the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if one is given. Options-menu
     * callers pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Only turning shuffle on reorders the list; switching back to SEQUENTIAL changes the
            // mode flag only.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it has no activity list to compare with
            // or isSameOrder says it does not match the activity's order, so a list the two
            // already share in the same order is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.prefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                // The stored name is what savedShuffleMode reads back, and getShuffleMode prefers
                // it over the playlist's own mode, so the user's choice survives a playlist
                // reload.
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. The on states
     * (ONE_TRACK, ALL_TRACKS) are tinted with textColor and OFF with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the icon,
     * persists the mode under REPEAT_MODE for getRepeatMode, and toasts only when a message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.prefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * the cancel listener covers back and outside taps, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and the playlist it plays is this one. While
     * another playlist is playing, this screen keeps showing play. Buttons are looked up lazily
     * because onStop and playTrack do not keep them.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * path the service gives for that file name on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * Asks for the system write-settings grant. OK opens this package's MANAGE_WRITE_SETTINGS
     * screen with REQUEST_CHANGE_SETTINGS, and onActivityResult then re-runs requestSetSound with
     * the stored type and track. Cancel, back and other buttons clear the request.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        startActivityForResult(settingsIntent, REQUEST_CHANGE_SETTINGS);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Hands the loaded playlist to the service, keeping the service's current track and state. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The index is carried over only when the service holds a different playlist
                // object that isSameAs the loaded one. An unrelated service playlist makes the
                // method return without touching the service.
                if (!servicePlaylist.isSamePlaylist((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service list's current index is used only if the item there is the
                    // service's current item. Otherwise the loaded list is searched, first for the
                    // item and then for its uri. For example, a track at index 3 of the old list
                    // that moved to index 5 of the reloaded list resolves to 5.
                    int playingIndex = servicePlaylist.currentIndex();
                    if (playingIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            playingIndex = loadedPlaylist.indexOf(serviceCurrentItem);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so rows drawn from the loaded list show
                // the same playing or paused state.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The hand-over also happens when the service had no playlist, so a first load becomes
            // the service's list.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. makeText is called once with empty text and length 0
     * (short); later calls only change the text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no suggested colour. In that case textColor comes from the toolbar theme if one is
     * set, and otherwise keeps its previous value. indicatorColor starts equal to textColor and is
     * then derived from the theme. Every player widget is then tinted, with the mode indicators
     * using indicatorColor.
     */
    private void applyColors(int suggestedTextColor) {
        if (suggestedTextColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeAttributes.getTextColor(ThemeAttributes.wrap(this, toolbarTheme));
            }
        } else {
            this.textColor = suggestedTextColor;
        }

        this.indicatorColor = this.textColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeAttributes.getIndicatorColor(ThemeAttributes.wrap(this, toolbarTheme), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone request comes from a telephony device. It then
     * starts SetRingtoneService with the item, the playlist folder and the ringtone type. Each
     * failed check shows a long toast instead.
     */
    private void applySound(int selectedItemId, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(selectedItemId)) {
                    track = this.playlist.getItem(selectedItemId);
                } else {
                    track = null;
                }

                if (track != null) {
                    // Live streams are refused because there is no fixed file to use as a sound.
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", track);
                    setIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), 1).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the track current in the activity's list, then acts only if the adapter has a row
     * there and the service exists. It hands the playlist to the service and starts it with the
     * PLAY action and the index. With no service yet, only the current index changes;
     * pendingAutoPlayTrack covers that case in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes refreshPlayerUi take the title from the service
            // instead of keeping the old one.
            this.trackTitleView = null;
            // Playing through startService does not bind, so an unbound activity binds here and
            // onServiceConnected refreshes the UI; a bound one refreshes at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.serviceConnection, 1);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts ringtone types 1, 2 and 4, not menu group 3; any other value throws
     * IllegalArgumentException, so callers convert menu group 3 to 4 first.
     */
    private String typeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * statusText is kept alongside the view so it can be saved in the instance state and compared
     * with the no_track string.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays. A blank automatic
     * playlist carrying the storage name, current modes and this class name as id is installed as
     * the manager's current playlist. EXPAND is sent with the array ids and file name and told to
     * save afterwards, and refresh progress is shown until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1580960814_1392795a21_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.storageName = "Audioplayer_1580960814_1392795a21/playlist_21";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        // The playlist reaches the manager through this static setter; only resource ids, the file
        // name and the save flag travel as extras.
        Audioplayer_1580960814_1392795a21_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1580960814_1392795a21_track_files);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1580960814_1392795a21_track_titles);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1580960814_1392795a21_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1580960814_1392795a21_track_types);
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580960814_1392795a21_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshing();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll position. Once both the playlist and the service exist it runs any
     * pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audioplayer_1580960814_1392795a21));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay fires only when the service is ready, or when it is paused on a
                // different playlist, so a paused session of this same list is not restarted. The
                // request is dropped either way.
                if (this.audioService.isReady() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                if (!this.pendingAutoStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isReady() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoStart = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while scroll position and
     * player state use the activity's own getPreferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", 0);
    }

    /**
     * savedRepeatMode already substitutes OFF for a missing key, so the playlist and service
     * fallbacks apply only when prefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.savedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.savedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = this.prefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = this.prefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). With a playlist it
     * also stores the playback state name and the current track index, and commits synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop or startup left it unset, then zeroes both the bar and the
     * time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The gate for most player UI updates: true only when the service's playlist isSameAs the
     * activity's. Broadcasts, seeks and the pause button depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant must be checked explicitly; earlier versions treat it
     * as always held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Phone type 0 (none) means no telephony,
     * and then the ringtone entry is hidden and ringtone requests are refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * External storage counts as usable only in the exact "mounted" state; read-only and other
     * states fail.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu does not exist yet, the
     * request is recorded and onCreateOptionsMenu replays it.
     */
    private void startRefreshing() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the player strip from the service. The seek bar is looked up again every time
     * because onStop drops it. When the service plays this list, the bar is enabled and duration,
     * position, title and total are copied in, with polling restarted if playing. Otherwise
     * everything is reset to "0:00" and no_track, the blink stops and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached,
                    // no status exists, or it reads no_track. That keeps a newer broadcast title
                    // from being overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int trackPosition = this.audioService.getCurrentPosition();
                    String positionText;
                    // -1 position or duration from the service is shown as "0:00".
                    if (trackPosition != -1) {
                        this.seekBar.setProgress(trackPosition);
                        positionText = TimeFormatter.format(trackPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls from the poll
                        // and broadcasts report fromUser false and are ignored. A drag while
                        // another playlist plays only moves the shown time.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updateControls(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updateControls(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1580960814_1392795a21_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580960814_1392795a21_playlist.json");
        Audioplayer_1580960814_1392795a21_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Uses the preference-first getters so the icons match what the menus and toggles will read.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops blinking and makes
     * sure the time is left visible rather than stuck hidden.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(LIST_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1580960814_1392795a21_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the shared static checker this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's resultCode is not used; the permission is checked again directly. If
     * granted and a request is pending, requestSetSound continues, which may still ask for storage
     * permission. If not granted, the request is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current index (0 without a playlist).
     * Pause and stop send the matching service actions. Prev and next go to the service only when
     * it plays this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.currentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.playPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 goes to the superclass; otherwise the id is a row position and the group selects
     * the action. Groups 1 to 3 need the write-settings grant first on API 23 and later. Most
     * handled groups return true even when their checks fail, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only records the track and opens the progress dialog; onPrepareDialog then starts
        // the fetch that matches the track's kind.
        if (groupId == LIST_GROUP_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem trackInfoItem = this.playlist.getItem(itemId);
                if (trackInfoItem != null) {
                    this.pendingTrack = trackInfoItem;
                    this.showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningText = this.buildListeningText(selectedItem);
                            // A row with no title or uri falls back to "listening to" plus the app
                            // name, so the share text is never empty.
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId))
                                    : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play: builds a PLAY intent for this track and playlist, wraps it in a
            // PendingIntent, and has the cache service fire it once the download completes. The
            // request codes come from NotificationIdGenerator, so pending intents for different
            // tracks stay distinct instead of replacing each other.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1580960814_1392795a21_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", trackTitle);
                        }
                        // A load intent for the playlist JSON travels with the play intent, so the
                        // service can reload the list before playing.
                        Intent loadPlaylistIntent = Audioplayer_1580960814_1392795a21_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1580960814_1392795a21_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playTrackIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carrying the same autoplay intent starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(cacheItem.uri, false, true, playTrackIntent);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", cacheItem.uri);
                                downloadAndPlayIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT",
                                        playTrackIntent);
                                this.startService(downloadAndPlayIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Download only, for downloadable non-live tracks; it goes through the bound service
            // when available, else by intent with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null) {
                        this.audioCacheService.queueDownload(cacheItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this list and canPlayFrom accepts the
            // row; autoplay is switched off first.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart from zero: seeks the service to 0 when it is on this list and records
            // progress 0 in the cache. Without a playing match only the cache record is reset.
            // Rows are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean modified = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        modified = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, through the bound service or by a DELETE intent
            // when not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", cacheItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(cacheItem.uri);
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
     * Order matters. Controls are inflated and wired before any state restore touches the title
     * view, and the recycler exists before refreshList may run. Saved state is restored before the
     * playlist source is chosen, because the track-info flags set the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1580960814_1392795a21_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout's own id in place instead of giving it a new one.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are declared fixed size, so content changes do not trigger a full relayout of the
        // list.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appInfoId == -1) {
            this.appInfoId = AppInfo.getAppId(this);
        }

        boolean restoringTrackInfo;
        // A pending info fetch counts as showing track info, so the playlist load below uses a max
        // age of 0 while that dialog is being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start; after recreation the intent is
        // unchanged and would replay the track.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoStart = false;
        // While the manager is busy with another load or expansion no new request is sent.
        // Otherwise expandable tracks go through LOAD, whose result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Plain tracks are built here from the
        // arrays and shown at once.
        if (!Audioplayer_1580960814_1392795a21_PlaylistManager.isBusy(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1580960814_1392795a21_track_types,
                    R.array.Audioplayer_1580960814_1392795a21_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; this age goes to the manager, and 0
                // is sent while track info is showing.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1580960814_1392795a21_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1580960814_1392795a21_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageName = "Audioplayer_1580960814_1392795a21/playlist_21";
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1580960814_1392795a21_track_files,
                        R.array.Audioplayer_1580960814_1392795a21_track_titles,
                        R.array.Audioplayer_1580960814_1392795a21_track_descriptions,
                        R.array.Audioplayer_1580960814_1392795a21_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // When the manager is busy, the expandable flags are recomputed only on a fresh start,
            // since the saved state already restored them. If the busy work is an expansion, the
            // refresh progress is shown.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1580960814_1392795a21_track_types,
                        R.array.Audioplayer_1580960814_1392795a21_track_files);
            }
            if (Audioplayer_1580960814_1392795a21_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        // Stream 3 is the music stream, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the text colour from the toolbar theme until a swatch
        // arrives.
        this.applyColors(-1);
    }

    /**
     * The track-info dialog inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog and for saving the scroll position. Both OK and cancel clear
     * showingTrackInfo so the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running fetch and clears the
                // pending track, so a late result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show-as-action 2 means always, so share stays in the toolbar instead of the overflow.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a progress request made
        // before the menu was built is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback cannot show a dialog on a destroyed activity, and
     * drops the service reference; the binding itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        // The blink timer is stopped so it no longer toggles the time view after destruction.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Jumping to the current track always answers with the no_current_track toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so refreshList can scroll back to it
            // when the expanded list arrives.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String listeningText = "";
            // When the service has a track, the share text is its title (unless it reads no_track)
            // followed by the item's uri if it has a URL. Otherwise the playlist's current item is
            // described. Empty text falls back to the app name.
            if (this.audioService != null && this.audioService.hasTrack()) {
                String trackTitle = this.audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentTrack = this.audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.hasUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + currentTrack.uri;
                }
            } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                listeningText = this.buildListeningText(this.playlist.getCurrentItem());
            }
            String shareText = listeningText.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId)) : listeningText;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle choices apply the mode but leave handled false, so the superclass still
            // sees the item.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved whenever the activity leaves the foreground,
        // so they survive even if it is never stopped cleanly.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs whenever a managed dialog is shown. For track info, each of the artist, album, year,
     * stream and description sections (heading, divider and text) is shown when its field is
     * non-empty and hidden otherwise. For the progress dialog, it starts the fetch that matches
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of a blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; scrolling at once would be limited by the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // pendingTrack is persisted across recreation, so re-showing this dialog can start the
            // fetch again. Live streams use MetadataFetchTask unless isNewHtml rejects the uri.
            // Assets read embedded tags from an asset file descriptor, and everything else uses
            // RemoteInfoTask on the uri.
            final AudioItem getInfoItem = this.pendingTrack;
            if (getInfoItem != null) {
                if (getInfoItem.source.isLive()) {
                    if (this.isNewHtml(getInfoItem.uri)) {
                        this.pendingTrack = getInfoItem;
                        TrackInfoTask.Callback shoutcastCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onComplete(Object result) {
                                showTrackInfo(getInfoItem, (DownloadResult) result);
                            }

                            @Override
                            public void onCancel() {
                                trackInfoTask = null;
                                pendingTrack = null;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(shoutcastCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{getInfoItem.uri});
                        return;
                    }
                    // A rejected live uri skips the network and shows the dialog with the empty
                    // result, that is, title only.
                    this.showTrackInfo(getInfoItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrack = getInfoItem;
                TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
                    @Override
                    public void onComplete(Object result) {
                        // Task state is cleared before posting, so a cancel arriving afterwards
                        // finds nothing to cancel. A null metadata object yields the item's own
                        // title and null artist, album and year, which onPrepareDialog hides.
                        trackInfoTask = null;
                        pendingTrack = null;
                        final TrackMetadata metadata = (TrackMetadata) result;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
                                            ? metadata.title : getInfoItem.title;
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = getInfoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        trackInfoTask = null;
                        pendingTrack = null;
                    }
                };
                if (getInfoItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = task;
                    try {
                        String uri = getInfoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset path: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    showTrackInfo(getInfoItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                this.trackInfoTask = task;
                task.execute(new String[]{getInfoItem.uri});
                return;
            }
            // With no pending track, for example after the fetch already finished, the stray
            // progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes from the
     * preference-first getters, so the menu agrees with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();
            if (subMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types set by requestSetSound. 0 in the first grant slot means
     * granted, and type 3 becomes ringtone type 4 as in requestSetSound. The pending request is
     * cleared in every case, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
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
     * Marks that the activity is being recreated with retained state; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while track info is showing.
     * Otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action only when no binding is live or in progress.
     * Flag 1 (auto-create) creates the service if needed, and the result arrives later in
     * onServiceConnected. cacheBound takes bindService's return value, so a failed cache bind is
     * not unbound in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // Each receiver is registered only if the previous onStop unregistered and cleared it,
        // which prevents double registration across start and stop cycles.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the connection callback, so it shows whatever the last known service state
        // allows; onServiceConnected refreshes again once bound.
        this.refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (this.playlistExpandable && !Audioplayer_1580960814_1392795a21_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested, because bindService registers the connection
        // even before it connects.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups find the views again and refreshPlayerUi takes
        // a fresh title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    /**
     * -1 means no suggested background colour, so the controls keep their layout colour; the
     * suggested text colour goes to applyColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int suggestedBackgroundColor, int suggestedTextColor) {
        if (suggestedBackgroundColor != -1) {
            this.accentColor = suggestedBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }
        this.applyColors(suggestedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists keep the user's stored modes rather
     * than the file's, are synced with the service, and replace the shown list. A list that failed
     * to load is rebuilt by expanding the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean handOverToService = true;
            if (loaded) {
                // Hand-over is decided before the playlist field is replaced. It happens only when
                // the service exists and either has no playlist or holds one that isSameAs the old
                // list, so a service busy with another list keeps it.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1580960814_1392795a21_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A freshly loaded list is saved back at once; expanded lists are not, because
                    // EXPAND already asked the manager to save.
                    savePlaylistToFile();
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A session paused on this list resumes blinking after the reload, matching
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1580960814_1392795a21_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends with the expansion whether or not a playlist came
                // back.
                stopRefreshing();
                return;
            }
            // Only the ERROR broadcast reaches this branch, and only its ERROR_EXPANDING status
            // has an effect: stopping the refresh progress. valueOf throws on a status name that
            // is not a PlaylistStatus constant.
            if (!"com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev12180.app159317.Audioplayer_1580960814_1392795a21.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
     * Applies service broadcasts to the player strip, and ignores all of them while the service
     * plays a different playlist. Each state change also redraws the rows so their playing
     * indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once and zeroes progress, so the strip
                    // reacts before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, a real title is blanked rather than replaced by no_track, keeping
                    // the two cases apart.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // poll.
                        refreshPlayerUi();
                        updateControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions reported by the service move the bar and the time text without going
            // through the service again.
            if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Non-empty text is blanked when the
                // service is stopped and a real title is already shown, so a late update cannot
                // revive a stopped track's title.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR has an effect here: its message, when present, replaces the title.
            // TRACK_CHANGED falls through with no action.
            if (!"com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with current
     * playback, then redraws the rows if anything changed. It reads the activity's fields from the
     * background thread, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1580960814_1392795a21 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change made mid-pass takes effect on
                // the next run.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison track is the empty item,
                    // which marks every row's track as not current.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);
                        if (musicItem != null) {
                            String itemUri = musicItem.uri;
                            boolean sameTrack = musicItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record flagged cached loses the flag if caching is unavailable
                                // or its file is gone. A DOWNLOADED record without the flag gains
                                // it when the file exists, or else resets to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks start downloading if
                                // downloadable and not live. A row still marked PLAYING or
                                // STREAMING that is no longer the current track of this list is
                                // set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (musicItem.isDownloadable() && !musicItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(musicItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, playingState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: the cached flag is cleared when
                    // the file is missing, and DOWNLOADED records are flagged or reset to NONE as
                    // above.
                    int size = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);
                        if (musicItem != null) {
                            String itemUri = musicItem.uri;
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled pass or one that changed nothing leaves the list as drawn; otherwise every
         * row is redrawn to show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

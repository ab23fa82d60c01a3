/*
 * Shows a track list in a RecyclerView and controls playback by binding to, and sending intents
 * to, an audio service, with a cache service for downloads and a playlist manager service that
 * loads, expands and saves the playlist as JSON. The playlist is either built straight from
 * resource arrays in onCreate or delivered by the manager's local broadcasts, which reconcile it
 * with the playlist the service already holds. onStart binds both services and registers the
 * receivers, and onStop reverses this. Shuffle and repeat modes persist in private preferences and
 * are copied onto both playlists. Context menu actions set sounds, share text, show track metadata
 * and manage cached files.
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
 * Audio player activity that shows a playlist and controls playback through the audio service.
 */
public class Audioplayer_1580878115_47bfc750c2 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /** Maximum age of the saved playlist before it is reloaded. */
    private static final long MAX_CACHED_PLAYLIST_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Request codes used both for the runtime permission request and for pendingRequestCode. Each
     * one maps to one RingtoneManager type in requestSaveAction and onRequestPermissionsResult, so
     * the three values must stay distinct.
     */
    private static final int PHONE_SOUND_REQUEST_ID              = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_ID       = 2;
    private static final int ALARM_SOUND_REQUEST_ID              = 3;

    /**
     * Dialog ids for showDialog and onCreateDialog. Showing the getting-info progress dialog makes
     * onPrepareDialog start the metadata task, and that task's result opens the track info dialog
     * through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO                   = 2;
    private static final int DIALOG_GETTING_TRACK_INFO           = 3;

    /**
     * Keys under which onSaveInstanceState stores the track info dialog contents, the pending
     * metadata request, the refresh state and the status text. onCreate reads them back when the
     * activity is recreated.
     */
    private static final String BUNDLE_SHOWING_TRACK             = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE          = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM          = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST         = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION    = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_YEAR           = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST      = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y       = "TrackInfoScrollY";
    private static final String BUNDLE_GETTING_TRACK_INFO        = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML             = "LastBad7Html";
    private static final String BUNDLE_START_PROGRESS_PENDING    = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION       = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE    = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT               = "StatusText";

    /**
     * Receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. A null field therefore means the receiver is not registered, and onStart relies on
     * this to avoid registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /** Handle to the local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    
    private boolean retainedInstance;
    /**
     * Display rotation recorded in onCreate. It stays -1 until then, or if the default display is
     * null.
     */
    private int lastRotation = -1;

    /**
     * Assigned in onCreate. playTrack, onServiceConnected and the broadcast receivers call
     * recyclerView.getAdapter() without checking for null, so the view must exist before the
     * services connect or broadcasts arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
     * showRefreshIcon sets startProgressPending instead, and the menu code shows the progress once
     * the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    
    /** Whether the Refresh action is offered in the options menu. */
    private boolean needRefreshAction;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getId, and it is later passed to
     * AppInfo.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Background colour from onToolbarSwatchReady. It is applied to the music controls layout so
     * they match the toolbar.
     */
    private int toolbarColor;

    /**
     * Service references taken from the binders in the connection callbacks. Either can be null
     * before its connection arrives, so most callers check before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it becomes true once the bind is
     * accepted, before the connection arrives. It is set again in onServiceConnected, and onStop
     * unbinds whenever it is true.
     */
    private boolean cacheServiceBound;
    private CacheRequest cacheRequest;

    /** Whether the playlist is expanded from the track resources and handled by the playlist manager. */
    private boolean playlistExpandable;

    /**
     * Last text put in the title view, kept even when the view is missing. It is saved in the
     * instance state and compared with the no_track string to decide whether a fresh now-playing
     * text may replace it.
     */
    private String statusText;

    /**
     * Views looked up lazily through findViewById. trackTitleView is reset to null in playTrack
     * and onStop, which forces a new lookup and lets updatePlaybackUi take the service's
     * now-playing text again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Ringtone request code and track index waiting for a permission. -1 in both means nothing is
     * pending. They survive the permission dialog or the round trip to the settings screen, and
     * are reset when the flow finishes or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Named private preferences holding the shuffle and repeat modes. They are separate from the
     * activity's own getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when no mode is stored. valueOf throws IllegalArgumentException if the stored
     * string is not a RepeatMode constant. Null is returned only when getSharedPreferences yields
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Lookup order: stored preference, then the activity's playlist, then the service, then OFF.
     * Because loadRepeatMode substitutes OFF for a missing key, the later fallbacks run only when
     * the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: preference, playlist, service, then SEQUENTIAL. The
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * In SHUFFLE only the tint changes to activeTint, and the drawable stays as it was. SEQUENTIAL
     * and any other value reset the drawable and use inactiveTint. A null mode makes the switch
     * throw NullPointerException.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle); 
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in tint, active versus inactive. The final setColorFilter call in
     * each branch decides the tint shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat); 
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
                    break;
            }
        }
    }

    /**
     * Applies the mode to two playlists that may be separate objects: the activity's playlist and
     * the one the service holds. When shuffling, the service playlist is reshuffled only if
     * hasSameOrder reports it differs from the activity playlist, which was just shuffled. The
     * mode is then saved and the icon and toast are updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMesssage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SEQUENTIAL only changes the mode field here; this method calls no
                // reordering for that case.
                playlist.shuffle();
            }
        }
        Playlist pausedOnPlaylist = null;
        if (audioService != null) {
            pausedOnPlaylist = audioService.getPlaylist();
        }
        if (pausedOnPlaylist != null) {
            pausedOnPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyChanged = false;
                if (playlist != null) {
                    alreadyChanged = pausedOnPlaylist.hasSameOrder(playlist);
                }
                if (!alreadyChanged) {
                    pausedOnPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the new shuffle mode.
        SharedPreferences prefs = getPrefs();
        // The key PLAYLIST_MODE is the one loadShuffleMode reads, so the choice survives restarts
        // and decides the icon state after the service reconnects.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        // The options menu passes null, so the toast is suppressed there. Button clicks pass a
        // message, which is shown through the shared toast.
        if (toastMesssage != null && toastMesssage.length() > 0) {
            showToast(toastMesssage);
        }
    }

    /**
     * Unlike shuffle, repeat mode reaches the service through its setter rather than by writing
     * the service playlist's field. The activity playlist gets the field written directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMesssage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save the new repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastMesssage != null && toastMesssage.length() > 0) {
            showToast(toastMesssage);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs the activity's. Most
     * UI updates and all AudioServiceReceiver handling are gated on this, so playback of another
     * playlist does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to do so once the menu exists.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            startProgressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Hides the refresh progress on the refresh menu item.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when the menu item does not exist, so a menu built later does not start the
        // progress display.
        startProgressPending = false;
    }
    
    /**
     * Tells whether the device has a phone radio.
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager is treated as phone-capable. Only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound requires mounted external storage. setRingtoneOrSound checks this before
     * anything else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so this returns true. From M
     * on, the user must grant it in system settings, and Settings.System.canWrite reports whether
     * that was done.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in this order: storage mounted, playlist present, index valid and item present, item
     * not a live stream, then a phone radio unless the type is not a ringtone. On success the work
     * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each failure shows a long toast instead.
     */
    private void setRingtoneOrSound(int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get the item to set as ringtone.
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused, with the localized type name inserted into the
                    // message.
                    if (item.streamType.isLive()) {
                        String typeName = getTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // Tell the service to set the item as the ringtone.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device without a phone radio.
                        // Notification and alarm sounds are still allowed on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName throws IllegalArgumentException for any value other than the three
            // RingtoneManager constants, so callers must pass one of those.
            String typeName = getTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "T", album "A", year "Y", no artist gives "T (A, Y)", followed by a space and
     * the URI when it is public. An item without a title uses its URI. With neither, the message
     * is empty and is returned without listening_to.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                message = item.title;
                // The parts are joined with ", " in the fixed order album, artist, year. Example:
                // artist "B" and year "Y" with no album give "T (B, Y)", and a lone year gives "T
                // (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            message += artist;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += year;
                        }
                    }
                    message += ")";
                }
                // hasPublicUri decides whether the location is appended to a titled item. The
                // title-less branch below uses the URI without that check.
                if (item.hasPublicUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // No title is filled in, so use the location.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can detect it by its length and use the
        // app-name fallback, as both share handlers do.
        if (message.length() == 0) {
            return message;
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Requests the permission to write to the external storage if it is not granted yet,
     * otherwise sets the item as ringtone, notification or alarm sound.
     */
    private void requestSaveAction(final int requestCode, final int itemIndex) {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation; the permission is requested when the user confirms.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only the OK button continues to the system permission request, reusing
                        // the stored request code. Cancel clears the pending action so a later
                        // result cannot act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1580878115_47bfc750c2.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a touch outside clears the pending action, the same way
                // as the cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            
            // Permission has already been granted.
            switch (requestCode) {
                // The permission is already granted, so the action runs at once and the pending
                // fields are cleared, since no result callback will follow. An unknown code runs
                // nothing but still clears them.
                case PHONE_SOUND_REQUEST_ID:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_ID:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_ID:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String dialogMessage, 
                                   final DialogInterface.OnClickListener listener, 
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Tells whether the cached file with the given name exists. */
    private boolean isCacheFilePresent(String fileName) {
        // Returns false when the cache service is not bound or the name is null or empty. Callers
        // treat all of these cases as a missing file.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on. If the service holds an unrelated playlist, meaning neither matches nor isSameAs
     * succeeds, it returns and leaves the service alone. Otherwise it locates the service's
     * current item in the loaded list, copies the playback state and installs the list with start
     * position 0. A service without a playlist simply receives the loaded one.
     */
    private void setPlaylistLoaded(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist pausedPlaylist = audioService.getPlaylist();
            if (pausedPlaylist != null) {
                Playlist.sync();
                if (!pausedPlaylist.matches((Object) playlist)) {
                    if (!pausedPlaylist.isSameAs(loadedPlaylist)) {
                        // The service plays another playlist, so keep it.
                        return;
                    }
                    // The track index of the paused playlist can differ from the loaded playlist,
                    // so look up the playing track in the loaded playlist.
                    int trackIndex = pausedPlaylist.getCurrentIndex();
                    // The paused playlist's own index is trusted only when it points at the item
                    // the service reports as current; otherwise the index is looked up again.
                    // Example: the service is on item X at index 4 of the old list and X sits at
                    // index 2 of the loaded list, so trackIndex becomes 2.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(pausedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIndex = loadedPlaylist.indexOf(nowPlayingItem);
                            // If not found, try the location.
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            // With no current item the index stays -1, which fails isValidIndex
                            // and leaves the loaded playlist's own index unchanged.
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state keeps the loaded playlist's playbackState in step with the
                // service. saveListState later persists that field by name, so it must not be
                // null.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Name of the analytics event for this activity type. */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Asks the playlist manager to expand the playlist from the track resources and save it. */
    private void expandPlaylist() {
        // Publishes a playlist carrying the name, type, modes and owner class through the
        // manager's static setter. It then asks the manager to fill it from the four parallel
        // resource arrays and save the result to the JSON file. The answer arrives as
        // PLAYLIST_EXPANDED or ERROR on PlaylistManagerReceiver, which hides the refresh progress
        // shown at the end.
        Intent playlistIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1580878115_47bfc750c2_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1580878115_47bfc750c2/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        // The modes come from preferences, so a rebuilt playlist keeps the user's shuffle and
        // repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audioplayer_1580878115_47bfc750c2_PlaylistManager.setPlaylist(expander.build());

        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audioplayer_1580878115_47bfc750c2_track_files);
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audioplayer_1580878115_47bfc750c2_track_titles);
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audioplayer_1580878115_47bfc750c2_track_descriptions);
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audioplayer_1580878115_47bfc750c2_track_types);
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", 
                "Audioplayer_1580878115_47bfc750c2_playlist.json");
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshIcon();
    }
    
    /** If the list adapter isn't already present, set it up, then refresh the view. */
    private void refreshPlaylistView() {
        // Called from onCreate before the services connect and from the playlist broadcasts. It
        // returns early if the view is missing.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, track click listener and
        // menu listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
                    R.layout.audio_list_row_audioplayer_1580878115_47bfc750c2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter has its playlist, so the saved row can
        // be reached.
        restoreListScroll();

        // Auto-play runs only once both the playlist and the service exist; otherwise
        // onServiceConnected handles the same flags later. A requested index from the launching
        // intent wins and is consumed. Otherwise playFirstOnConnect starts track 0. Either one
        // starts only when the service is stopped, or is paused on a different playlist, so
        // current playback of this playlist is not restarted.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Save the list control's scroll position and the player state of the playlist.
     */
    private void saveListState() {
        // Uses the activity's own getPreferences file, not the mode preferences.
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0.
        if (layoutManager == null) {
            return;
        }
        // Get the top visible item index so we can restore the same position later.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    // playbackState.name() requires the playlist to carry a non-null state.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Restore the list control's scroll position. */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) { 
            // Reads the row stored by saveListState, or 0 if none was saved.
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * The playlist shown on this screen. It is replaced by load and expand broadcasts. In
     * onServiceConnected it is replaced by the service's own object when both describe the same
     * playlist, so index changes made here then reach the service directly.
     */
    private Playlist playlist;

    /**
     * -1 means no request. The value comes from the AutoPlayTrack extra only on a fresh start and
     * is reset to -1 once the track is played.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once both the playlist and the service are available. onCreate
     * sets it false, and it is cleared after use.
     */
    private boolean playFirstOnConnect;

    /**
     * Send an intent with the desired track to the audio service for playing it.
     * @param trackIndex The track's index in the playlist's item array.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives that same object, so
            // both agree on the current track.
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set. The adapter is used only to confirm the index holds an
        // item; nothing is sent when it does not, or when the service is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The service object is configured directly before the play intent is sent,
                // because the intent itself carries only the track index.
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());   
                intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi look it up again
                // and take the service's now-playing text.
                trackTitleView = null;
                // If the service is not yet bound, the same intent is used for binding, and the UI
                // refresh then happens in onServiceConnected.
                if (!serviceBound) {
                    // Bind to the playback service.
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Toggled on each blink tick and decides whether the next tick shows or hides the current
     * time.
     */
    private boolean timeVisible = false;
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Blinks the current time while playback is paused. */
    private final BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
        
    });

    /** Stops the blinking and shows the current time. */
    private void showBlinkingTime() {
        // Stopping also forces the time visible, because the last tick may have left it invisible.
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Whether there is a connection pending with the service. */
    private boolean bindPending = false;

    /**
     * Exactly one of play and pause is visible. A playing flag counts only while the service is on
     * this playlist, so playback of another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons stay correct.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up once and cached. The field is never reset, unlike the title view and the seek
        // bar.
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

    /** Resets the seek bar and the current time. */
    private void resetProgress() {
        // The seek bar may have been cleared in onStop, so it is looked up again here before being
        // reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Maps a RingtoneManager type to its localized name for the toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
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
     * Read from PodcastPreferences in each onStart. It is STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Tints of the active and the inactive player controls. */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * A foregroundColor of -1 means no swatch colour: the tint then comes from the toolbar theme's
     * foreground, if the theme attribute resolves, and otherwise stays as it was. The inactive
     * tint is derived from the active one through the theme, or equals it when there is no theme.
     * It is called with -1 from onCreate and with the swatch colour from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
                activeTint = foregroundColor;
            }
        } else {
            activeTint = foregroundColor;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, toolbarTheme), activeTint);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeTint);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint once the modes are known.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    /**
     * True between onServiceConnected and either onStop or a lost connection. Together with
     * bindPending it decides whether onStop must unbind.
     */
    private boolean serviceBound;

    /**
     * Runs on the main thread after bindService. It takes the service from the binder, refreshes
     * the UI and starts the blink if the service is paused on this playlist. It then reconciles
     * the playlists: a missing or empty service playlist receives the activity's, while an
     * isSameAs playlist replaces the activity's own, so both share one object. Pending auto-play
     * is handled next, and finally the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist pausedPlaylist = audioService.getPlaylist();
                if ((pausedPlaylist == null) || (pausedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(pausedPlaylist)) {
                    // Adopting the service's object keeps its current index and state, and the
                    // adapter is switched to it so the rows reflect playback.
                    playlist = pausedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pausedPlaylist);
                    }
                }
                // Reached only when the activity already has a playlist. Otherwise
                // refreshPlaylistView consumes these flags once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Update shuffle mode buttons to indicate the new mode.
            updateShuffleIcon(getShuffleMode());
            // Update repeat mode buttons to indicate the new mode.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the connection is lost, not on unbindService. Only the
            // flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Sets the cache service's shared and per-player cache file names as soon as it connects. A
     * disconnect clears the flag and any pending cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setPlayerCacheFile("Audioplayer_1580878115_47bfc750c2_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Updates the activity's UI from the player service's state. 
     * If the service doesn't play this playlist, show nothing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field. Without one in
        // the layout, nothing here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not on this playlist, the controls show an idle state and the
            // list is redrawn so that no row appears active.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Before the service is prepared, the duration, position and title are not read.
            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                // Get the total track duration so we can set the seek bar max value.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no view is cached yet, or the
                // current text is null or the no_track placeholder. An error message set from the
                // ERROR broadcast therefore stays shown.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Get the current playback position.
                int currentPosition = audioService.getCurrentPosition();
                String currentDurationString;
                // A position of -1 is shown as 0:00 with the seek bar at 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentDurationString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentDurationString = "0:00";
                }
                setCurrentTime(currentDurationString);
                // Show the total track duration.
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    String totalDurationString = TimeFormatter.format(totalDuration);
                    setTotalTime(totalDurationString);
                } else {
                    setTotalTime("0:00");
                }
                // The first update is posted one second later. progressUpdater then reschedules
                // itself while the service keeps playing.
                if (audioService.isPlaying()) {
                    // Update the progress once per second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // Only user drags seek. setProgress calls from the updaters pass fromUser false and
            // are ignored. When another playlist is playing, the time label still follows the
            // thumb, but no seek is sent.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Reached only after the idle branch has returned, so audioService is non-null here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist if needed and disconnect from the service and the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist that the manager reports as unsaved is handed to it for saving
        // before the activity stops.
        if (playlistExpandable && !Audioplayer_1580878115_47bfc750c2_PlaylistManager.isSaved(this)) {
            savePlaylistAsync();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the background scan, and a cancelled AsyncTask does not
            // deliver onPostExecute, so no redraw follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound or a bind is pending avoids an IllegalArgumentException from
        // unbindService for a connection that is not registered. bindPending is reset so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            // Both unbinds happen on every stop, so the services connect again in the next
            // onStart.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        // Receivers are unregistered here because they hold this activity and act on its views.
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

        // The cached title view and seek bar are dropped so the next updatePlaybackUi looks them
        // up again. A progressUpdater run that is still pending then finds no seek bar and stops
        // rescheduling.
        trackTitleView = null;
        seekBar = null;

        // startProgressPending is cleared, so the refresh progress is not carried into the next
        // start.
        hideRefreshIcon();
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true when the bind was accepted, before onServiceConnected runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, so the
        // receivers hear only this app's own services.
        if (audioServiceReceiver == null) {
            // Register for local broadcasts from the audio player service.
            IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so a sender that adds categories must include
            // only ones listed here for the broadcast to match.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Register for local broadcasts from the ringtone setter service.
            IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register for local broadcasts from the playlist manager service.
            IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        // The controls are refreshed at once. If the service is not bound yet, this shows the idle
        // state until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The pending index stored by requestSaveAction selects the track. An empty grant array
        // means the request was interrupted, and nothing is set. The pending fields are cleared
        // for every code, including codes passed to the superclass.
        switch (requestCode) {
            case PHONE_SOUND_REQUEST_ID: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so restoreListScroll can return
        // to the same row.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged. The foreground colour, -1
        // or not, goes to applyToolbarTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes); 
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580878115_47bfc750c2_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1580878115_47bfc750c2_activity_title);

        // The music controls are inflated from a ViewStub. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout instead of assigning a new one.
        ViewStub s = (ViewStub) findViewById(R.id.music_controls); 
        if (s != null) {
            s.setLayoutResource(R.layout.music_controls);
            s.setInflatedId(View.NO_ID);
            if (s.inflate() == null) {
                s.setVisibility(View.GONE);
            }
        }

        // Set up the playback buttons if available in this view.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it need not remeasure itself on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getId(this);
        }
        // A saved track info dialog or a pending metadata request sets gettingTrackInfo. That
        // later makes onCreate pass a maximum age of 0 when loading the playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // isLoaded tells whether the manager already holds a playlist. If it does not, an
        // expandable playlist is requested from the manager and arrives by broadcast, while a
        // non-expandable one is built synchronously from the resources here.
        if (!Audioplayer_1580878115_47bfc750c2_PlaylistManager.isLoaded(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580878115_47bfc750c2_track_types,
                    R.array.Audioplayer_1580878115_47bfc750c2_track_files);
            if (playlistExpandable) {
                // Let the playlist manager load the saved playlist.
                needRefreshAction = true;
                long maxAgeMillis;
                // MAX_CACHED_PLAYLIST_MILLIS is 1000*60*60*24 = 86,400,000 ms, one day. When
                // restoring with track info shown or pending, 0 is passed as the maximum age
                // instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = MAX_CACHED_PLAYLIST_MILLIS;
                }
                Intent playlistIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1580878115_47bfc750c2_PlaylistManager.class);

                playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1580878115_47bfc750c2_playlist.json");
                playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistIntent);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1580878115_47bfc750c2/playlist_2";
                // fromResources returns the expander used from here on; its type, modes and owner
                // are set before build.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1580878115_47bfc750c2_track_files,
                        R.array.Audioplayer_1580878115_47bfc750c2_track_titles,
                        R.array.Audioplayer_1580878115_47bfc750c2_track_descriptions,
                        R.array.Audioplayer_1580878115_47bfc750c2_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager already holds a playlist, the expandable flag is recomputed only on
            // a fresh start, and recreation keeps the saved values. This branch assigns no
            // playlist to the activity.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580878115_47bfc750c2_track_types,
                        R.array.Audioplayer_1580878115_47bfc750c2_track_files); 
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the refresh progress is shown again, or deferred
            // until the menu exists.
            if (Audioplayer_1580878115_47bfc750c2_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume is managed locally by this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is available. Only the display can be null, and then the
        // rotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 applies the theme-derived tint before any swatch colour arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Handle the clicks on the player buttons.
     */
    @Override
    public void onClick(final View control) {
        // Play hands the activity playlist to the service and starts from its current index, or 0
        // when there is no playlist. Prev and next go to the service only while it plays this
        // playlist. Otherwise they just move the local playlist's index and redraw the list, so
        // the next Play starts from there.
        if ((control != null) && (control.getId() == R.id.play)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());   
                intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName(); getActivityTitleForAnalytics();
            }
        } else if ((control != null) && (control.getId() == R.id.pause)) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if ((control != null) && (control.getId() == R.id.stop)) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if ((control != null) && (control.getId() == R.id.prev)) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ((control != null) && (control.getId() == R.id.next)) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ((control != null) && (control.getId() == R.id.indicator_shuffle)) {
            // Shuffle toggles between the two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, each step with a confirmation toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ((control != null) && (control.getId() == R.id.indicator_repeat)) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackClick(int itemIndex) {
        // Negative indices are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        // The menu group id encodes the action and the item id carries the track index, and
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share. An index holding no item still gets the sound and share entries,
        // under a generic header.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhoneCapable()) {
                    // The ringtone entry is only offered on devices that can take calls.
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 goes to the superclass unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                // Stores the item for onPrepareDialog, which starts the metadata task when the
                // progress dialog is shown.
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {
            switch (groupId) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAction(PHONE_SOUND_REQUEST_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(PHONE_SOUND_REQUEST_ID, itemId);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAction(NOTIFICATION_SOUND_REQUEST_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_ID, itemId);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAction(ALARM_SOUND_REQUEST_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_ID, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem podcastItem = playlist.getItem(itemId);
                            if (podcastItem != null) {
                                String shareText = buildShareText(podcastItem);
                                // An empty share text falls back to listening_to with the app
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem podcastItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items qualify. A PendingIntent to the
                        // service's PLAY action is built, carrying the track index, playlist id,
                        // manager prefix, title and a nested PendingIntent that reloads the
                        // playlist JSON. It is handed to the cache service for auto-play after the
                        // download.
                        if ((podcastItem != null) && 
                                podcastItem.isDownloadable() &&
                                !podcastItem.streamType.isLive()) {
                            // Fresh ids from IdGenerator give each PendingIntent its own request
                            // code. The system shares PendingIntents whose intents and request
                            // codes are equal, so distinct codes keep these extras from being
                            // replaced.
                            final int playId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = podcastItem.title;
                            Intent resultIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this,
                                    AudioService.class);
                            resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
                            resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1580878115_47bfc750c2_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1580878115_47bfc750c2_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1580878115_47bfc750c2_playlist.json");
                            resultIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this, playId, resultIntent, 0);                                            
                            if (contentIntent != null) {
                                // Start the download, through the bound cache service if available.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(podcastItem.uri, false, true, contentIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", podcastItem.uri);
                                    audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(audioCacheIntent);
                                }
                                getEventName(); getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }                                        
                    break;
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem podcastItem = playlist.getItem(itemId);
                        if ((podcastItem != null) && podcastItem.isDownloadable() && !podcastItem.streamType.isLive()) {
                            // Same choice as above, without auto-play: a direct call when bound,
                            // otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(podcastItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", podcastItem.uri);
                                audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }                                        
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem podcastItem = playlist.getItem(itemId);
                        if (podcastItem != null) {
                            audioCacheService.cancelDownload(podcastItem.uri);
                        }
                    }                                        
                    break;
                // Groups 14 and 15 both play the indexed track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName(); getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service is on this playlist and the indexed track
                    // is its current one, so the entry on any other row does nothing.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop follows the same guard as pause: same playlist and current track only.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset the playback position of the item.
                    boolean needRefresh = false;
                    if ((audioService != null) && playlist != null) {
                        // For the current track the service also seeks to 0. For any other track
                        // only the stored progress, keyed by getItemKey, is reset, which requires
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached item.
                    if (playlist != null) {
                        AudioItem podcastItem = playlist.getItem(itemId);
                        if (podcastItem != null) {
                            // Deletion goes through the bound cache service, or a DELETE intent
                            // with the item's URI when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(podcastItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", podcastItem.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Every handled group consumes the event, even when its guard skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO inflates the info layout into trackInfoView, which onPrepareDialog
        // fills and onSaveInstanceState reads for scrolling. Both OK and cancel clear
        // showingTrackInfo. The progress dialog's cancel stops the running task.
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cached dialog, so onCreateDialog builds a
                            // new one on the next request.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                break;
        }

        // Unknown ids fall back to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    private void savePlaylistAsync() {
        // The playlist manager saves the playlist in the background.
        Intent playlistIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1580878115_47bfc750c2_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580878115_47bfc750c2_playlist.json");
        // The playlist is given to the manager through its static setter before the SAVE intent,
        // because the intent carries only the file name.
        Audioplayer_1580878115_47bfc750c2_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the blink stopped when the activity is destroyed; a
        // cancelled AsyncTask does not deliver onPostExecute. The services were already unbound in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise no value
        // is written, and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoContentView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoContentView != null) {
                trackInfoScrollY = trackInfoContentView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The status text is restored in onCreate through setTrackTitle, so the title survives
        // recreation before the service reconnects.
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For the info dialog, each of artist, album, year, stream status and description shows
        // its heading, divider and text only when its value is non-empty, and hides all three
        // otherwise. For the progress dialog it starts the metadata lookup.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String textToShow;
                    // An empty or null title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textToShow = trackInfoTitle;
                    } else {
                        textToShow = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(textToShow);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known. The position comes from the saved state, or 0.
                        final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (a != null) {
                            a.post(new Runnable() {
                                @Override
                                public void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is kept in a final local, so the listeners report on the item that was
            // requested.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.streamType.isLive()) {
                    // Live streams use RemoteInfoTask2 only when isNewBadHtml is true for their
                    // location; otherwise the dialog opens with empty metadata.
                    boolean isNewBadHtml = isNewBadHtml(trackItem.uri);
                    if (!isNewBadHtml) {
                        // The page already failed before, so show what is known about the stream.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    } else {
                        pendingTrackItem = trackItem;
                        RemoteInfoTask2.RemotePageTaskListener listener = new RemoteInfoTask2.RemotePageTaskListener() {

                            @Override
                            public void onCancelled() {
                                // Cancellation clears the task and the pending item. Completion
                                // goes through showTrackInfo, which removes the progress dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }

                            @Override
                            public void onPostCall(final TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onPreCall() {
                            }
                        };
                        RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                } else {
                    pendingTrackItem = trackItem;
                    AssetInfoTask.AssetTaskListener listener = new AssetInfoTask.AssetTaskListener() {
                        
                        @Override
                        public void onPreCall() {
                        }
                        
                        @Override
                        public void onPostCall(TrackMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                        
                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                        }
                    };
                    // Assets are read through AssetInfoTask, and any other item is fetched by
                    // location with RemoteInfoTask. Both share one listener.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        // Read the track from the application's assets folder.
                        try {
                            String assetName = trackItem.uri;
                            // The asset path is the playlist folder plus the item URI. Example:
                            // folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                            // folder, or a playlist not loaded yet, uses the URI alone.
                            String assetSubFolder = (playlist != null) ? playlist.folder : null;
                            if ((assetSubFolder != null) && !"".equals(assetSubFolder)) {
                                String filename = assetSubFolder + "/" + assetName;
                                assetName = filename;
                            }
                            // AssetManager.openFd works only for assets stored uncompressed. An
                            // IOException, including a missing file, clears the task state and
                            // removes the progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The removal is posted to the handler, so it runs after
                            // onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // With no pending item, for example after recreation with nothing to fetch, the
                // progress dialog is removed through a posted call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the task callbacks or directly. It clears the task state at once and posts the
     * UI work to the main-thread handler. Metadata that is null, or the very TrackMetadata.empty()
     * instance (compared by reference), leaves only the item title. Otherwise the title gains the
     * metadata description after a blank line, and the stream panel lists status, listener counts
     * and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String broadcastDescription = "";
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        String lnsp = System.getProperty("line.separator");
                        final String streamDescription;
                        if (trackMetadata.getDescription().length() > 0) {
                            streamDescription = audioItem.title + lnsp + lnsp + trackMetadata.getDescription();
                        } else {
                            streamDescription = audioItem.title;
                        }
                        trackInfoTitle = streamDescription;
                        String statusTextString;
                        // Any non-zero status selects the online string.
                        if (trackMetadata.status != 0) {
                            statusTextString = getString(R.string.metadata_status_online);
                        } else {
                            statusTextString = getString(R.string.metadata_status_offline);
                        }
                        String statusDescription = statusTextString + lnsp + getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lnsp
                                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lnsp
                                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lnsp
                                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        broadcastDescription = statusDescription;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = broadcastDescription;
                    // Artist, album and year are always emptied here, so their rows are hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean isNewBadHtml = isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Tells whether the location differs from the last one whose page could not be parsed. */
    private boolean isNewBadHtml(String location) {
        // A null location counts as not new, so a live stream without a URI skips the remote fetch
        // and shows empty metadata.
        return (location != null) && !location.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked, so
        // changes made with the toolbar buttons appear here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                int menuItemId;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action shows in the toolbar with its icon when shareActionEnabled is set;
        // otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item if not allowed.
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when needRefreshAction is set. A refresh progress requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items leave processed false, so the event also reaches the superclass. Repeat
        // items count as processed only when a playlist is loaded.
        boolean processed = false;
        String message = "";
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the re-expansion replaces the playlist, so the
                // refreshed list can scroll back.
                saveListState();
                expandPlaylist();
                getEventName(); getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                message = "";
                // Share prefers the service's now-playing text and public URI while it is
                // prepared. Otherwise it builds text from the activity playlist's current item,
                // and finally it falls back to the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0) && !titleText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleText);
                    }
                    AudioItem item0 = audioService.getCurrentItem();
                    if ((item0 != null) && item0.hasPublicUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item0.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.goto_current_track:
                // This entry shows a toast and moves no list position.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
        }
        return processed || super.onOptionsItemSelected(item);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // OK opens the system write-settings screen for this package with request code 50.
        // onActivityResult then retries requestSaveAction with the stored pending fields. Cancel
        // or dismissal clears them.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent commitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        commitIntent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
                        startActivityForResult(commitIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The settings screen returns no grant result, so the permission is checked again with
        // canWriteSettings. The stored action continues only if both pending fields are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestSaveAction(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Location whose page could not be parsed. It is compared by isNewBadHtml and kept across
     * recreation through the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track awaiting metadata. It is non-null from the context menu until the task finishes or is
     * cancelled, and it is saved so a recreated activity knows a request was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Values shown by the track info dialog. They are filled by showTrackInfo and saved and
     * restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoDescription, trackInfoYear, trackInfoShoutcast;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;

    private SeekBar seekBar;

    /** Updates the seek bar and the current time once per second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to setProgress, which clamps it to the bar's
                    // range, so the bar shows 0.
                    int progressPosition = audioService.getCurrentPosition();
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        String currentDurationString = TimeFormatter.format(progressPosition);
                        setCurrentTime(currentDurationString);
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling stops once the service stops playing, or after onStop clears
                    // the seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Switches for the context menu entries and the toolbar share action, all enabled here.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * The running cache reconciliation task, cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /** Brings the cache states of the playlist items in line with the cached files and the player state. */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audioplayer_1580878115_47bfc750c2 activity;

        @Override
        protected final Object doInBackground(final Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            boolean differencesFound = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean preloadEnabled = CacheSettings.isPreloadEnabled();
                
                if (activity.audioService != null) {
                    // paused here means the service holds this playlist, not that playback is
                    // paused. itemToPause is the service's current item, or AudioItem.empty() for
                    // another playlist.
                    boolean paused = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem itemToPause = (paused) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isTheOne = item.isSameAs(itemToPause);
                            
                            if (activity.audioCacheService.isCached(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    // The cached flag is set, but the file is missing.
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(itemKey, false);
                                        differencesFound = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    differencesFound = true;
                                }
                                // The state checks below use cacheItem as it was fetched at the
                                // start of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state; 
                                if (preloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!paused || !isTheOne)) {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                    differencesFound = true;
                                }
                            }
                            if (paused && isTheOne) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // entry unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(itemKey, cacheState);
                                differencesFound = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the cached flag and the DOWNLOADED
                    // state are reconciled, and play states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            
                            if (activity.audioCacheService.isCached(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                differencesFound = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return differencesFound;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean differencesFound = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && differencesFound && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); 
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast while the service plays another playlist. State changes update the
     * title, buttons, blink and progress, then redraw the list. Position broadcasts move the seek
     * bar, now-playing text replaces the title, and errors put their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
                // A missing extra passes a null name to valueOf, which throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showBlinkingTime(); 
                        // On stop the title is blanked unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showBlinkingTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list in case of item specific changes to its status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentPositionString);
                }
            } else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, new text replaces a real title with
                // an empty string, matching the Stopped handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && 
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * LOADED and EXPANDED both install the manager's playlist, reapply the stored modes, reconcile
     * with the service through setPlaylistLoaded, and refresh the list and icons. LOADED also
     * saves the playlist and refreshes the playback UI, while EXPANDED ends the refresh progress.
     * NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist pausedPlaylist = audioService.getPlaylist();
                    // Decided against the old playlist before the field is replaced. A service
                    // with no playlist, or with the same one, receives the new object.
                    if ((pausedPlaylist == null) || pausedPlaylist.isSameAs(playlist)) {
                        // The service plays our playlist, so hand it the loaded version.
                        keepCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audioplayer_1580878115_47bfc750c2_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // The stored preferences override the modes read from the file, so the user's
                    // last choice wins.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setPlaylistLoaded(playlist);
                    refreshPlaylistView();
                    
                    // Update shuffle mode buttons to indicate the new mode.
                    updateShuffleIcon(getShuffleMode());
                    // Update repeat mode buttons to indicate the new mode.
                    updateRepeatIcon(getRepeatMode());
                    
                    savePlaylistAsync();
                    
                    if (keepCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist was not found, so expand it from the track resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist pausedPlaylist = audioService.getPlaylist();
                    // Same check as for LOADED, made before the field is replaced.
                    if ((pausedPlaylist == null) || pausedPlaylist.isSameAs(playlist)) {
                        keepCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audioplayer_1580878115_47bfc750c2_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setPlaylistLoaded(playlist);
                    refreshPlaylistView();
                    
                    // Update shuffle mode buttons to indicate the new mode.
                    updateShuffleIcon(getShuffleMode());
                    // Update repeat mode buttons to indicate the new mode.
                    updateRepeatIcon(getRepeatMode());
                    
                    if (keepCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the progress always ends.
                hideRefreshIcon();
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580878115_47bfc750c2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serializedStatusCode = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
                if (serializedStatusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(serializedStatusCode);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            // Refresh is completed.
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives the ringtone service's success and error broadcasts, registered in onStart for both
     * actions. Neither action changes the activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

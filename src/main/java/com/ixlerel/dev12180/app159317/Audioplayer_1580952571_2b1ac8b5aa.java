/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, with
 * track downloads handled by a bound AudioCacheService. onCreate either builds a fixed playlist
 * from resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver then takes the result from the manager's static holder, aligns the
 * service's copy and rebinds the adapter. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it. Control clicks and context-menu items become service
 * intents, while AudioServiceReceiver and a one-second poller keep the seek bar, times and title
 * current. Ringtone requests wait in pendingRequestType and pendingTrackIndex across the
 * write-settings screen and the storage permission prompt.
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
 * The activity is its own click listener for the control buttons and also both adapter callbacks,
 * so setupAdapter passes this for the track-click and track-menu roles.
 */
public class Audioplayer_1580952571_2b1ac8b5aa
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean sFirstRun = true;
  private int toolbarColor;
  private String statusText;
  /**
   * Filled from the binder in playerConnection and cleared in onDestroy. Callers check it for
   * null, directly or through isCurrentPlaylistPlaying, because clicks and broadcasts can arrive
   * before the bind completes.
   */
  private AudioService audioService;
  private Audioplayer_1580952571_2b1ac8b5aa.AudioServiceReceiver audioServiceReceiver;
  /**
   * Takes the bindService return value in onStart and goes true again in onServiceConnected.
   * onStop unbinds the cache connection only while this is true.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private Audioplayer_1580952571_2b1ac8b5aa.SetRingtoneReceiver setRingtoneReceiver;
  private Audioplayer_1580952571_2b1ac8b5aa.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private Audioplayer_1580952571_2b1ac8b5aa.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical offset of the info dialog's ScrollView. onSaveInstanceState saves it, and
   * onPrepareDialog reapplies it through a posted scrollTo.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the text of the info dialog (id 2). fillTrackInfo writes them and
   * onPrepareDialog reads them, hiding each section whose text is null or empty. They survive a
   * configuration change through the saved bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
   * to start the lookup, and stored in the bundle so a restore can repeat it.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose uri equals this value skips the remote lookup in onPrepareDialog and shows
   * empty info instead. It is carried through the bundle under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * -1 means not yet filled. onCreate reads it from AppInfo, and the share fallbacks pass it to
   * AppInfo.getName.
   */
  int defaultColor = -1;
  /**
   * True when the resource track lists must be expanded by the playlist manager. It decides
   * between LOAD and an immediate build in onCreate, whether onStop saves the playlist file, and
   * whether onRestart resumes ads.
   */
  private boolean playlistIsExpandable;
  /**
   * While true, setupAdapter and the player connection start a track and then clear it. onCreate
   * resets it to false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose action view is expanded as the busy indicator. It is null until the menu
   * is built, and stays null when the playlist cannot expand.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
   * the animation once refreshMenuItem is found, and the flag is kept in the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps the refresh item. It is set only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is up; the dialog's OK and cancel clear it. onCreate uses it, with
   * a pending lookup, to ask for a playlist max age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. The service may hold another playlist, and
   * isCurrentPlaylistPlaying compares the two through isSamePlaylist.
   */
  private Playlist playlist;
  private CacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * These two hold a ringtone request while the write-settings screen or the permission prompt is
   * open. Types 1, 2 and 3 mean ringtone, notification and alarm, and -1 means no request. The
   * paths that finish or drop a request reset both fields.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so quick repeated taps replace its text instead of queuing
   * new toasts.
   */
  private Toast toast = null;
  /**
   * themeColor tints the active controls and accentColor the inactive shuffle and repeat states.
   * applyThemeColor recomputes both.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound goes true when the player connects. serviceBinding marks a bind that is already
   * requested, so onStart does not bind twice. onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context-menu entries and the
   * toolbar share action. onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Blink phase of the paused time label; each BlinkTimer tick flips it.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once,
   * by setupAdapter or the player connection, whichever runs while both a playlist and the service
   * exist.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * On connect it takes the service from the binder's serviceRef and reconciles playlists. If the
   * service already holds the same playlist, the screen adopts the service's object. If the
   * service holds none, it receives this screen's list.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      // The seek bar is refreshed before the playlists are reconciled, so it shows whatever the
      // service was already doing.
      updateSeekBar();
      // A paused track from this playlist shows its time blinking, the same as
      // AudioServiceReceiver does for the Paused state.
      if ((audioService != null) && (isCurrentPlaylistPlaying())
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // A non-empty service playlist that is a different playlist is left untouched, so other
          // playback continues.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // After this swap, index and mode changes made here act on the same object the service
            // plays from.
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // Auto-play replaces only a stopped service, or one paused on another playlist. Playback
        // of this playlist, playing or paused, is not interrupted. The index is consumed either
        // way.
        if (autoPlayTrackIndex >= 0)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          pendingRefresh = false;
        }
        else if (pendingRefresh)
        {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // Indicators are drawn last, after the playlist may have been replaced.
      updateIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag drops; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Once bound, it points the cache service at the shared audio_cache.dat and merges this screen's
   * own cache file into it. It then starts a CacheSyncTask to reconcile cache records with the
   * playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audioplayer_1580952571_2b1ac8b5aa_cache.dat");
      // The task reaches the activity through this field rather than a constructor. onStop cancels
      // it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1580952571_2b1ac8b5aa.this;
      cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheLoader = null;
    }
  };
  /**
   * Each tick toggles the current-time label between VISIBLE (0) and INVISIBLE (4), so a paused
   * track's time blinks. INVISIBLE keeps the label's space, so the row does not shift.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrent != null)
      {
        TextView view;
        int visibility;
        if (blinkVisible)
        {
          view = timeCurrent;
          visibility = 0;
        }
        else
        {
          view = timeCurrent;
          visibility = 4;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Reads the service position and reposts itself every 1000 ms while the service reports playing.
   * When playback stops the chain ends until updateSeekBar posts it again. A position of -1 shows
   * 0:00 in the label.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text from the track fields. With title "Song", artist "A" and year "1999",
   * the text is "Song (A, 1999)". Album alone gives "Song (Alb)" and year alone gives "Song
   * (1999)". Without a title, the uri is used. A non-empty result goes through the listening_to
   * format; an empty one is returned as it is, so the callers fall back to the app name.
   */
  private String getListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here because this branch requires one. A shareable link therefore
        // always adds a space and the uri, so title "Song" and uri u give "Song u".
        text = item.isShareableLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    if (text.length() == 0) {
      return text;
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the request before the permission check so the asynchronous prompt or dialog can find
   * the track. When access is already granted it runs setAsAudio at once and clears the pending
   * pair.
   */
  private void setWithPermission(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    // Any result but PERMISSION_GRANTED means storage access still has to be requested.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system asks for a rationale, a confirm dialog explains first, and only OK sends
      // the real request. pendingRequestType is used as the request code, so
      // onRequestPermissionsResult can map it back to a ringtone type.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The negative button shares this listener and discards the pending request.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Audioplayer_1580952571_2b1ac8b5aa.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
            }
            else
            {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Without a rationale the request goes out directly, again with the request type as its
      // code. The answer arrives in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      return;
    }
    // Types 1 to 3 are the same numbers onCreateTrackMenu uses as group ids for ringtone,
    // notification and alarm.
    switch (requestType)
    {
    case 1: 
      setAsAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsAudio(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Clears the lookup state at once, then posts the dialog work to the handler created with the
   * activity, so the dialog calls run on that handler's looper.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // a new one.
          removeDialog(3);
          fillTrackInfo(item, metadata);
          // Resetting the offset makes onPrepareDialog scroll the new info dialog to its top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }
  
  // The lookup is over, so a later cancel of the progress dialog finds no task.
  void clearTrackInfo()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }
  
  // The info dialog opens at its top.
  void refreshTrackInfo()
  {
    trackInfoScrollY = 0;
  }
  
  // The "getting track info" progress dialog (3) goes before the info dialog (2) shows.
  void prepareTrackInfoDialog()
  {
    removeDialog(3);
  }
  
  /**
   * Real metadata adds the stream's song title after a blank line, so "Radio" and "Tune" become
   * Radio, two separators, Tune. A status block lists online state, listeners, peak, max and
   * bitrate, one per line. Only the shared TrackMetadata.empty() instance counts as no metadata.
   * Artist, album and year are always blanked, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcastInfo;
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // A status of 0 reads as offline; any other value reads as online.
      shoutcastInfo = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * SEQUENTIAL resets the icon and uses the accent tint. SHUFFLE keeps the current drawable and
   * switches to the theme tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      case SHUFFLE: 
        color = themeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the screen's playlist and to the service's playlist. It then saves the
   * mode under PLAYLIST_MODE, which getShuffleMode reads before any playlist value, and shows the
   * message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is reshuffled only when there is no screen playlist, or when hasSameOrder
      // reports a different order from the screen list shuffled above.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon with the accent tint. ONE_TRACK shows the repeat-one icon, and
   * ALL_TRACKS the plain icon, both with the theme tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = themeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
        color = themeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Unlike shuffle, repeat goes to the service through setRepeatMode, and to the screen's playlist
   * field. It is stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share clickListener, which tells them apart by its which argument. A cancel, such
   * as the back key, reaches cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause shows only when the service is playing this screen's playlist, so playback of another
   * playlist never shows a pause button here. Both buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * cache path exists.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && (new File(audioCacheService.getCachePath(fileName)).exists());
  }
  
  /**
   * A null uri counts as not different, so onPrepareDialog shows empty info without a lookup.
   */
  private boolean isDifferentFromLastHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Writing system sounds needs the write-settings grant on API 23 and later. This stores the
   * pending request and, on OK, opens the system screen for this package with request code 50.
   * onActivityResult checks that code before it retries.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        if (which == -1)
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
          startActivityForResult(intent, 50);
        }
        else
        {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
  private void syncServicePlaylist(Playlist loaded)
  {
    if ((audioService != null) && (loaded != null))
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.checkState();
        // If the service already holds this exact playlist object, nothing is realigned. A service
        // playlist that is a different playlist makes the method return without touching the
        // service.
        if (!current.isIdenticalTo(playlist))
        {
          if (!current.isSamePlaylist(loaded)) {
            return;
          }
          // The service's index is trusted only when the item at that index is the one the service
          // is playing. Otherwise the playing item is searched for in the loaded list, first as an
          // item and then by uri.
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOf(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded list's own current index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state, then replaces the service's list.
        // That also happens when the service had no playlist yet.
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.errorCount = 0;
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means derive the color from the toolbar theme's text color; if that theme is missing,
   * themeColor keeps its old value. accentColor is the theme's inactive variant of themeColor, or
   * themeColor itself without a theme. Every control found is then tinted.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeAttributes.getTextColor(ThemeAttributes.getThemeContext(this, themeRes));
        themeColor = color;
      }
    }
    else
    {
      themeColor = color;
    }
    accentColor = themeColor;
    int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      accentColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemeContext(this, themeRes), themeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(themeColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(themeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(themeColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for ringtones, the device has a phone. Each failure shows a
   * long toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setAsAudio(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only ringtones need a phone radio; notification and alarm sounds are allowed on
          // devices without one.
          if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTimeTotal(String text)
  {
    if (timeTotal == null) {
      timeTotal = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(text);
    }
  }
  
  /**
   * Sets the index on the screen's playlist, then takes the item from the adapter. Nothing is sent
   * when the adapter has no item there or the service is null. Otherwise the service gets this
   * playlist and a play intent carrying the index.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updateSeekBar replace the title with the service's
      // now-playing text.
      trackTitle = null;
      // If the connection dropped, the same play intent is used to bind again. The connection
      // callback then refreshes the seek bar.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }
  
  private void setTimeCurrent(String text)
  {
    if (timeCurrent == null) {
      timeCurrent = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }
  
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type to its label for the toasts. Any other type throws, so callers may
   * pass only the three constants.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitle == null) {
      trackTitle = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitle != null) {
      trackTitle.setText(text);
    }
  }
  
  /**
   * Builds an empty AUTOMATIC playlist carrying the current modes and this class name, and hands
   * it to the manager through its static setter. The manager expands it from the four resource
   * arrays and saves it to the JSON file. PLAYLIST_EXPANDED, or an ERROR with status
   * ERROR_EXPANDING, stops the animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audioplayer_1580952571_2b1ac8b5aa/playlist_18";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files);
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_titles);
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_descriptions);
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types);
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580952571_2b1ac8b5aa_playlist.json");
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on the first call and swaps its playlist on later calls, then restores the
   * saved scroll position. With both a playlist and the service it consumes autoPlayTrackIndex or
   * pendingRefresh. A track starts only when the service is stopped, or paused on another
   * playlist.
   */
  private void setupAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580952571_2b1ac8b5aa));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!pendingRefresh) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      pendingRefresh = false;
    }
  }
  
  /**
   * The modes live in one shared preferences file, while the list position uses getPreferences,
   * which is separate for each activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * getStoredRepeatMode defaults to OFF whenever preferences exist, so the playlist and service
   * fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getStoredRepeatMode();
    if (repeatMode == null)
    {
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
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
    if (shuffleMode == null)
    {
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
  
  private Playlist.RepeatMode getStoredRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode getStoredShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, using 0 when none is fully visible (-1). With a playlist it
   * also saves the player state and current index. Called on pause and before a refresh.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }
  
  /**
   * Gives false when the service is on another playlist, so controls and receivers treat the
   * service as idle for this screen.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 the grant comes with installation, so the check passes.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A missing TelephonyManager counts as a phone.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void startTimeBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * When the menu item exists its action view expands now. Otherwise startProgressWhenReady is set
   * so onCreateOptionsMenu can start it later.
   */
  private void startRefreshAnimation()
  {
    boolean startLater;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    startProgressWhenReady = startLater;
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Looks the seek bar up afresh each time. For this screen's playlist it enables the bar, sets
   * max and progress, fills a missing title and starts the one-second poll while playing. It also
   * installs a drag listener. Otherwise it disables the bar and resets both times, the title and
   * the blink.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isCurrentPlaylistPlaying()))
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when its view was reset or the text is missing or the
          // no-track string, so a title set by the receivers stays.
          if ((trackTitle == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setTimeCurrent(positionText);
          int duration = audioService.getDuration();
          setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags seek; progress set by the poller and by broadcasts arrives with fromUser
            // false.
            if ((fromUser) && (audioService != null))
            {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // The rows are rebound so none shows this playlist as playing.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist goes to the manager's static holder before the SAVE service starts, because the
   * service reads it from there to write the JSON file.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.action.SAVE", null, this, Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580952571_2b1ac8b5aa_playlist.json");
    Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void updateIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  private void stopTimeBlink()
  {
    if ((blinkTimer != null) && (timeCurrent != null))
    {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onTrackClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id the track index. onContextItemSelected decodes both. Ringtone appears only on phone
   * devices.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int index)
  {
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (isPhoneDevice())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1580952571_2b1ac8b5aa_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 returns from the write-settings screen. With the grant the pending request
   * continues through setWithPermission; without it the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          setWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play sends the service this playlist and its current index, or 0 with no playlist. Prev and
   * next go through the service only when it plays this playlist. Otherwise they just move the
   * screen's current index and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between sequential and shuffle, each change announced by a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps return to the
      // start.
      switch (getRepeatMode())
      {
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
  
  /**
   * The item id carries the track index and the group id the action. Group 6 stores the item and
   * opens the progress dialog, whose onPrepareDialog starts the lookup. Groups 1 to 3 pass through
   * requestWriteSettings when that grant is missing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 marks an item without a track index, which goes to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setWithPermission(1, itemId);
        } else {
          requestWriteSettings(1, itemId);
        }
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          setWithPermission(2, itemId);
        } else {
          requestWriteSettings(2, itemId);
        }
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          setWithPermission(3, itemId);
        } else {
          requestWriteSettings(3, itemId);
        }
      }
      break;
    case 4: 
      if (shareEnabled)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(itemId);
          if (item != null)
          {
            String text = getListeningText(item);
            // An empty listening text falls back to the app name in the same listening_to format.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : text;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Downloads the track and plays it afterwards. The play intent, carrying the playlist id,
    // manager prefix and title, is wrapped in a PendingIntent for the cache service. A second
    // PendingIntent that reloads the saved playlist file rides inside it.
    case 11: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream()))
        {
          // A fresh request code for each PendingIntent keeps it from matching an earlier one that
          // has other extras.
          int requestCode = IdGenerator.nextId();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", title);
          }
          Intent loadIntent = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.createLoadIntent(this, "Audioplayer_1580952571_2b1ac8b5aa_playlist.json");
          playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A bound cache service takes the request directly; otherwise the same request goes
            // out as a DOWNLOAD intent.
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Downloads a downloadable, non-live track without auto-play, either directly or by intent.
    case 12: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            audioCacheService.downloadFile(item.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop apply only when the service plays this playlist and the chosen track is its
    // current one.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Restart seeks to 0 when the track is current, and resets its stored progress percent to 0
    // when the cache service is bound. The list is redrawn when either happened.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgressPercent(playlist.getItemUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgressPercent(playlist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy, directly or through a DELETE intent.
    case 19: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.deleteCache(item.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Wires the controls and restores the dialog and refresh state. Unless the manager is busy, an
   * expandable playlist is requested through LOAD and a fixed one is built at once from the
   * resource arrays. Binding and receivers wait for onStart.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1580952571_2b1ac8b5aa_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 (View.NO_ID) keeps the inflated layout's own root id.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1) {
      defaultColor = AppInfo.getDefaultColor(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = bundle.getParcelable("GettingTrackInfo");
      // A lookup in progress counts like an open info dialog for the max age chosen below.
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingRefresh = false;
    if (!Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is one day. While track info is shown or being fetched, the max age is 0.
        long maxAge = (!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.action.LOAD", null, this, Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580952571_2b1ac8b5aa_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1580952571_2b1ac8b5aa/playlist_18";
        Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_titles, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_descriptions, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types);
        loaded.type = Playlist.PlaylistType.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        setupAdapter();
      }
    }
    else
    {
      // When the manager is already busy and nothing was saved, the flags are recomputed from the
      // resources. The list then arrives through the manager's broadcast.
      if (bundle == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files);
      }
      if (Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColor read the toolbar theme's text color. onToolbarSwatchReady later
    // passes the swatch color.
    applyThemeColor(-1);
  }
  
  /**
   * Id 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState. Id 3 is an indeterminate progress dialog whose cancel stops the running
   * lookup and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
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
   * The refresh item stays only when needRefreshAction is set, and an animation requested earlier
   * starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels a running lookup and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Share prefers the service's now-playing text plus any shareable uri. With no loaded track it
   * uses the screen's current item, and with neither it names the app.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The position is saved first so setupAdapter can restore it when the expanded list arrives.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((audioService != null) && (audioService.isTrackLoaded()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareableLink()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = getListeningText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
    return handled || super.onOptionsItemSelected(menuItem);
  }
  
  /**
   * Each pause saves the list position, player state and current index.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  /**
   * Runs before each display. For id 2 it fills the dialog, hiding a section's heading, rule and
   * text when its text is null or empty. For id 3 it picks a lookup: RemoteInfoTask2 for live
   * streams, a file descriptor read for assets, and RemoteInfoTask for anything else.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty title shows the track_has_no_title string.
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The restore scroll is posted so it runs after layout, once the ScrollView knows its
            // content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
    }
    else if (id == 3)
    {
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          if (isDifferentFromLastHtml(item.uri))
          {
            trackInfoItem = item;
            RemoteInfoTask2 task = new RemoteInfoTask2(new Audioplayer_1580952571_2b1ac8b5aa_TrackDownloadListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback infoCallback = new Audioplayer_1580952571_2b1ac8b5aa_TrackInfoLoadedCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(infoCallback);
          trackInfoTask = task;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // With a non-empty playlist folder the asset path is folder/uri, so "music" and
            // "a.mp3" give "music/a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            task.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened ends the lookup and shows empty info through the
            // handler.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Audioplayer_1580952571_2b1ac8b5aa_ShowEmptyTrackInfoTask(this, item));
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(infoCallback);
        trackInfoTask = task;
        task.execute(item.uri);
        return;
      }
      // With no item to look up, the progress dialog is removed and a toast tells so.
      if (handler != null) {
        handler.post(new Audioplayer_1580952571_2b1ac8b5aa_ShowTrackInfoErrorTask(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the current modes each time the menu opens. Repeat modes
   * other than ONE_TRACK and ALL_TRACKS check off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the pending request types. A grant runs setAsAudio with
   * pendingTrackIndex, and the pending pair is cleared after the switch, so a denial drops the
   * request too.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable) {
      AdManager.resume();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The offset is read only while the info dialog is up. Otherwise nothing is written and a
        // restore falls back to 0.
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  /**
   * serviceBinding stops a second bindService while a bind is still in flight.
   */
  @Override
  public void onStart()
  {
    // Binds the player with a START intent and then the cache service. Each receiver is registered
    // once; a null field means it is not registered. The seek bar is refreshed last.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's result, so a failed bind is tried again on the next start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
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
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache sync, unbinds both services, unregisters the receivers and stops the
   * animation and the blink.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistIsExpandable) && (!Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next updateSeekBar look the seek bar up and set the
    // title again.
    trackTitle = null;
    seekBar = null;
    stopRefreshAnimation();
    stopTimeBlink();
  }
  
  /**
   * A background of -1 leaves the controls' background as it is. The text color always goes to
   * applyThemeColor, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * LOADED and EXPANDED take the list from the manager's static holder and reapply the current
   * modes. They realign the service's copy, rebind the adapter and refresh the indicators.
   * NOT_LOADED starts an expansion instead.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean syncService = true;
      if ("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // syncService is false with no service, or when the service holds a different playlist.
        // Only otherwise is the list pushed to the service below.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateIndicators();
          // A loaded list is written back to the JSON file at once.
          savePlaylistFile();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateIndicators();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no action. An ERROR stops the animation only when its status is
      // ERROR_EXPANDING.
      if ((!"com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Ignores broadcasts unless the service plays this screen's playlist. State changes set play or
   * pause, reset or refresh the bar, switch the blink and redraw the list. Position and
   * now-playing broadcasts update the bar and the title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeCurrent("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // On stop a track title is blanked, while the no-track text stays.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateSeekBar();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startTimeBlink();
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
      if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          // While stopped, a non-empty text becomes an empty title unless the no-track text is
          // showing. A missing or empty text becomes the no-track text.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED".equals(action))
          && ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Runs in the background after the cache service binds and reconciles each item's cache record
   * with the files on disk and the player's state. It returns true when any record changed, so
   * onPostExecute redraws the list once.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    Audioplayer_1580952571_2b1ac8b5aa activity;
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThis = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() as the current item means no item matches while another playlist
          // plays.
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          // isCancelled is checked for each item, so onStop's cancel ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = currentPlaylist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              boolean isCurrent = trackItem.isSameItem(currentItem);
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A downloaded record whose file is gone, or whose storage is unavailable, loses
                // the flag. An unflagged DOWNLOADED record gains the flag when its file exists,
                // and otherwise resets to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items that are downloadable and not live start
                // downloading. PLAYING or STREAMING records of items not playing here become
                // STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.trackType.isLiveStream())) {
                    activity.audioCacheService.downloadFile(trackItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. Any other state leaves the record as it is.
              if ((playingThis) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player bound, only downloaded flags and DOWNLOADED states are checked
          // against the disk.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = currentPlaylist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
      // A cancelled run, or one with no change, skips the redraw.
      if ((!isCancelled()) && (result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

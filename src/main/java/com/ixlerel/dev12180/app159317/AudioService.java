package com.ixlerel.dev12180.app159317;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset of the playlist's folder or an http
 * url. The screen binds to it (START) and sends PLAY, PAUSE, STOP, PREVIOUS and NEXT as started
 * intents; the service reports through local broadcasts and keeps a foreground notification while
 * a track is loaded. At the end of a track it follows the playlist's repeat and shuffle modes; a
 * track that fails is counted in errorCount and skipped, until every track has failed.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  public enum PlaybackState
  {
    Preparing, Playing, Paused, Stopped
  }

  private static final String PREFIX = "com.ixlerel.dev12180.app159317.";
  public static final String ACTION_START = PREFIX + "audio.action.START";
  public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  public static final String EXTRA_STATE = PREFIX + "extra.STATE";
  public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
  private static final String NOTIFICATION_CHANNEL = "audio_player";

  /**
   * The running service, for the playlist manager's static calls.
   */
  private static volatile AudioService instance;

  /**
   * Tracks that failed since the screen last reset it; at the playlist's size, playback stops.
   */
  int errorCount;
  private Playlist playlist;
  private AudioItem currentItem;
  /**
   * The current track plays from its downloaded copy in the screen's cache index.
   */
  private boolean playingCachedFile;
  private static final String CACHE_FILE = "audio_cache.dat";
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText = "";
  private int playerType;
  /**
   * While set, a playlist arriving from the manager with pendingPlaylistId starts pendingIndex.
   */
  private boolean autoResume;
  private String pendingPlaylistId;
  private int pendingIndex = -1;
  private LocalBroadcastManager broadcaster;
  private Handler handler;

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    handler = new Handler(Looper.getMainLooper());
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action))
    {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
      {
        // Started from outside the screen (a finished download) for a playlist not held here:
        // the manager loads it and onPlaylistLoaded plays the track.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoResume = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
          setNowPlayingText(title);
        }
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        play(index);
      }
    }
    else if (ACTION_PAUSE.equals(action))
    {
      if (state == PlaybackState.Playing)
      {
        player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      if ((playlist != null) && (playlist.moveToPrevious())) {
        startTrack(playlist.getCurrentIndex());
      }
    }
    else if ((ACTION_NEXT.equals(action)) && (playlist != null) && (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)))
    {
      startTrack(playlist.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    instance = null;
    releasePlayer();
    stopForeground(true);
    super.onDestroy();
  }

  /**
   * Resumes the paused track when it is the one asked for, and otherwise starts the track at
   * index, or the first in play order for an index outside the list.
   */
  private void play(int index)
  {
    if ((playlist == null) || (playlist.size() == 0)) {
      return;
    }
    if ((state == PlaybackState.Paused) && (playlist.isCurrentIndex(index)) && (AudioItem.areSame(currentItem, playlist.getItem(index))))
    {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    if (!playlist.isValidIndex(index))
    {
      playlist.setCurrentIndex(-1);
      playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
      index = playlist.getCurrentIndex();
    }
    startTrack(index);
  }

  private void startTrack(int index)
  {
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try
    {
      if (currentItem.isAsset())
      {
        String folder = playlist.folder;
        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
        AssetFileDescriptor descriptor = getAssets().openFd(path);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      }
      else
      {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String cachedPath = (cache != null) && (cache.isDownloaded(currentItem.uri)) ? cache.getPath(currentItem.uri) : "";
        playingCachedFile = (cachedPath.length() > 0) && (new File(cachedPath).exists());
        player.setDataSource(playingCachedFile ? cachedPath : currentItem.uri);
      }
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      trackFailed();
    }
  }

  /**
   * Reports the failed track and moves on to the next one, unless every track has failed by now
   * or the list has ended.
   */
  private void trackFailed()
  {
    errorCount++;
    String title = currentItem.title != null ? currentItem.title : currentItem.uri;
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
    broadcast(intent);
    if ((playlist != null) && (errorCount < playlist.size()) && (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)))
    {
      startTrack(playlist.getCurrentIndex());
      return;
    }
    stop();
  }

  private void stop()
  {
    releasePlayer();
    autoResume = false;
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    if ((playlist != null) && (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)))
    {
      startTrack(playlist.getCurrentIndex());
      return;
    }
    stop();
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    trackFailed();
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mediaPlayer)
  {
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
    broadcast(intent);
  }

  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    } else {
      startForeground(R.id.audio_player_notification, buildNotification());
    }
  }

  private void setNowPlayingText(String text)
  {
    nowPlayingText = text;
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    broadcast(intent);
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Shows what is playing and opens the playlist's screen, or the app's launcher screen for a
   * playlist that names none.
   */
  private android.app.Notification buildNotification()
  {
    Intent intent;
    if ((playlist != null) && (playlist.ownerClassName != null)) {
      intent = new Intent().setClassName(this, playlist.ownerClassName);
    } else {
      intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    }
    intent.putExtra("fromNotification", true);
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_audio_player)
        .setContentTitle(playlist != null ? playlist.name : null)
        .setContentText(nowPlayingText)
        .setOngoing(state != PlaybackState.Paused)
        .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
        .build();
  }

  /**
   * The manager calls these from its worker thread with a playlist it has loaded, or with the one
   * it has just expanded (the source, before the expanded copy replaces it). A service waiting to
   * play a track of that playlist starts the track once the playlist holds it.
   */
  static void onPlaylistLoaded(final Playlist loaded)
  {
    final AudioService service = instance;
    if ((service != null) && (loaded != null)) {
      service.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          service.playlistArrived(loaded);
        }
      });
    }
  }

  static void onPlaylistExpanded(Playlist expanded)
  {
    onPlaylistLoaded(expanded);
  }

  private void playlistArrived(Playlist arrived)
  {
    if ((autoResume) && (arrived.id.equals(pendingPlaylistId)) && (arrived.isValidIndex(pendingIndex)))
    {
      autoResume = false;
      pendingPlaylistId = null;
      playlist = arrived;
      errorCount = 0;
      startTrack(pendingIndex);
    }
  }

  public PlaybackState getState()
  {
    return state;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  /**
   * false drops a play that waits for the manager to load its playlist.
   */
  public void setAutoResume(boolean autoResume)
  {
    this.autoResume = autoResume;
  }

  /**
   * In ms, or -1 while no track is loaded.
   */
  public int getCurrentPosition()
  {
    return isTrackLoaded() ? player.getCurrentPosition() : -1;
  }

  /**
   * In ms, or -1 while no track is loaded or for a stream without an end.
   */
  public int getDuration()
  {
    int duration = isTrackLoaded() ? player.getDuration() : -1;
    return duration > 0 ? duration : -1;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /**
   * The current track comes over the network.
   */
  public boolean isStreaming()
  {
    return (currentItem != null) && (!currentItem.isAsset()) && (!playingCachedFile);
  }

  public boolean isTrackLoaded()
  {
    return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
  }

  public void seekTo(int position)
  {
    if (isTrackLoaded()) {
      player.seekTo(position);
    }
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }
}

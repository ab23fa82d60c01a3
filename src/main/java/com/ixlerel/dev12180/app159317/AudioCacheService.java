/*
 * Runs as an Android service that tracks cached audio items in an AudioCacheMap and hands the real
 * work to separate services for downloading, loading, saving and updating cache files. Requests
 * come in through onStartCommand intents or through the AudioCacheManager methods a bound client
 * calls. Each started job records a pending file name or key, so the matching result broadcast can
 * be recognised when it comes back through one of the four inner receivers. Those receivers change
 * item state and rebroadcast each outcome under this service's own action names. A static registry
 * keyed by cache file name lets maps outlive a service instance, so switching and merging can
 * reuse them. A count of active downloads keeps the service in the foreground; when it drops to
 * zero, unsaved changes are saved and the notification is removed.
 */
package com.ixlerel.dev12180.app159317;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager so that a bound client can call the public methods directly,
 * alongside the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Used for every foreground start and every progress update, so one download notification is
     * replaced in place instead of stacking up.
     */
    static final int AUDIO_NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String PREFS_FILE_NAME = "AudioCacheService";
    /**
     * Put in front of a cache file name to form the SharedPreferences key that marks the file as
     * missing; a file named a.dat gets the key notfound_a.dat.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * Item capacity given to each new AudioCacheMap through getMaxCacheItems.
     */
    private static final int DEFAULT_MAX_CACHE_ITEMS = 1024;

    /**
     * Turns FileDownloader broadcasts into item state changes, progress notifications and
     * rebroadcasts, and lowers the active download count when a tracked download ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // the download was started for the cache that is currently active
            final boolean isCurrent = filename != null && filename.equals(currentCacheName);
            if ("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Acts only when the download was started for the active cache or the URL is
                // already an item in the current map, so broadcasts for other caches don't create
                // entries here.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
                    // Recording the URL as pending lets the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast be matched even if the active cache has changed in the meantime.
                    addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the state, so anything reacting to the
                        // state change already sees the item as downloaded.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay starts only when both the flag and a PendingIntent are present;
                        // a cancelled PendingIntent is ignored and the rest of the completion
                        // still runs.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }
                        // Captured before the pending set is cleared below; after removal
                        // isPendingDownload would return false and the count would never be
                        // lowered for this URL.
                        boolean removePending = isCurrent || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            // The set is dropped to null once it is empty; isPendingDownload and
                            // addPendingDownload both treat null as an empty set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (removePending) {
                            // Pairs with the increment in startForegroundNotification. The clamp
                            // keeps extra completion broadcasts from pushing the count negative,
                            // and only the last download to finish saves and leaves the
                            // foreground.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to a different cache file is handed to
                    // AudioCacheUpdater, so the item is marked downloaded in that stored cache;
                    // AudioCacheUpdaterReceiver listens for the updater's broadcasts.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            final Intent msg = new Intent("com.ixlerel.dev12180.app159317.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including any autoplay
                                // flag and PendingIntent, before the explicit file name, key and
                                // path extras overwrite their slots.
                                msg.putExtras(intent.getExtras());
                            }
                            msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            msg.putExtra(EXTRA_KEY, url);
                            msg.putExtra(EXTRA_PATH, path);
                            // Started as a foreground service, so on Android O and later the
                            // updater must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress only updates the shared notification; it does not touch item state in
                // the map.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev12180.app159317.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment; for example, /data/cache/song.mp3 is shown
                    // as song.mp3.
                    final String title = path != null ? extractFileName(path) : "";
                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses AUDIO_NOTIFICATION_ID, so this replaces the foreground notification
                    // posted when the download was queued.
                    notificationManager.notify(AUDIO_NOTIFICATION_ID, notification);
                }
            }
            if ("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Unlike DOWNLOADING, this also accepts a URL known only from the pending set, so
                // a download queued under a cache that has since been switched away still releases
                // its count.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url) || isPendingDownload(url))) {
                    // State is written only where the item belongs to the active cache or the
                    // current map holds it, while the count bookkeeping depends on the pending
                    // set.
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url) || isPendingDownload(url))) {
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setState(url, CacheItem.CacheState.ERROR);
                    }
                    final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is sent in EXTRA_FILE on
                    // BROADCAST_ERROR, the slot broadcastError leaves empty; without one, the
                    // generic error goes out.
                    if (msg != null && msg.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, msg);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Same release as for CANCELLED: remove the URL from the pending set, lower
                    // the count, and save and leave the foreground at zero.
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes cache file loads. A plain load makes the loaded map current; a merge load folds the
     * current map into the loaded one and deletes the old file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // For a merge, finishMerge succeeds only when the loaded file differs from
                    // currentCacheName and a map for it is registered. On success the change time
                    // is bumped, so the merged result counts as unsaved.
                    if (mergeAndDelete) {
                        if (finishMerge(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        // Passing true merges the map that was current while the load ran into the
                        // loaded map, so items added before the load finished are kept.
                        switchCurrentCache(filename, true);
                        if (filename.equals(queuedCacheName)) {
                            queuedCacheName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing pendingLoadFile lets loadCache request the same file again
                        // later.
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellation is reported only for the load this service is waiting on; any other
                // is dropped.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a merge is recorded, so mergeAndDeleteCache skips it next
                // time; no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load stay silent; only a failed plain load that is still
                // pending is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes saves started by startSaving, then starts any cache load that was queued behind the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Matches only the save this service started; a broadcast for another file leaves
                // pendingSaveFile and lastSavedTime unchanged.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Read by hasChangedSinceSave, so changes made before the save started no
                    // longer make the cache dirty.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    // Each of the three outcomes (saved, cancelled or failed) releases
                    // queuedCacheName by starting its load, so a queued switch does not wait on a
                    // save that has ended.
                    if (queuedCacheName != null && queuedCacheName.length() > 0) {
                        // loadCache clears queuedCacheName itself when the names match, so the
                        // next assignment only matters when that load was skipped because the file
                        // was already pending.
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedCacheName != null && queuedCacheName.length() > 0) {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedCacheName != null && queuedCacheName.length() > 0) {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which marks items downloaded in cache files other
     * than the active one. For a pending key it releases the pending entry and the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }
                    // Captured before removal from the pending set; listeners get
                    // BROADCAST_DOWNLOADED whether or not the key was pending.
                    boolean removePending = isPendingDownload(key);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Only keys still in the pending set affect the count, so a repeated cancel or
                    // error for the same key does not lower it twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of loaded maps by cache file name, shared by every service instance in the
     * process and created lazily in registerCacheMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * pendingSaveFile and pendingLoadFile hold the file whose save or load result is awaited and
     * are empty when none is; queuedCacheName names a file to load once the pending save ends.
     */
    private String pendingSaveFile, pendingLoadFile, currentCacheName = "", queuedCacheName = "";
    /**
     * Millisecond times. The cache is dirty while lastChangeTime is later than lastSavedTime, and
     * a finished save sets lastSavedTime to its start time. For example, a save starting at 1000,
     * a change at 1500 and a save finishing at 2000 leave 1500 > 1000, so the cache is still
     * dirty.
     */
    private long lastSavedTime, lastChangeTime, saveStartTime;
    /**
     * Downloads that entered the foreground and have not ended yet; every decrement is clamped so
     * the count stays at zero or above.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private CacheStatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads in flight; null rather than an empty set when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Declared before cacheMap, so the field initializer below gets a non-null listener; Java runs
     * instance initializers in textual order.
     */
    private AudioCacheMap.DeleteListener mapEventListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // A failed deletion goes out as BROADCAST_ERROR with a localized message naming
                // the path.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction without a status listener; onCreate installs cacheStatusListener,
     * which is declared after this field.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheItems(), mapEventListener);
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every reported status change marks the cache as changed, which is what
            // hasChangedSinceSave and the ONLY_IF_CHANGED save option compare against.
            lastChangeTime = System.currentTimeMillis();
            final Intent msg = new Intent();
            msg.setAction(BROADCAST_STATUS_CHANGE);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_STATUS, status.name());
            msg.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(msg);
            // The external listener, if one is set, is called after the local broadcast has been
            // sent.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this instance, giving the client direct
        // access to the AudioCacheManager methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; low importance, with no lights,
        // vibration, badge or lock-screen content, keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id used in getNotificationBuilder.
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY map with a new one before the status listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheItems(), mapEventListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within
        // this app's process reach them; each is registered only if this instance has none yet.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save awaited, so the first SAVED broadcast for any file is
                // treated as stale.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so later result broadcasts no longer reach this
        // instance while it is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save registers the current map statically before starting AudioCacheSaver, so
        // the map stays reachable under its name after this instance is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which stays in the static registry, from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // ACTION_START only brings the service up, since onCreate has already done the setup.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A missing or empty file name falls back to the current cache name; if that is
                // empty too, startSaving receives the unusable name and returns.
                if (filename == null || filename.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        filename = currentCacheName;
                    }
                }
                // With ONLY_IF_CHANGED set, the save runs only if a status change came after the
                // start time of the last finished save; without the flag it goes ahead
                // unconditionally.
                final boolean happened = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
                if (!happened || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        filename = currentCacheName;
                    }
                }
                loadCache(filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // Here EXTRA_FROM_URI holds the item key to download, not a cache file name.
                    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                    final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    enqueueDownload(filename, overwrite, autoplay, autoplayIntent);
                } else if (action.equals(ACTION_DELETE)) {
                    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    // deleteCache removes the downloaded file for that key, not a cache file.
                    deleteCache(filename);
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Requires a non-empty name and a map; a repeated request for the file whose save is still
        // pending is dropped.
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(pendingSaveFile)) {
            return;
        }
        final Intent msg = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is first placed in the static registry
        // under that name.
        registerCacheMap(filename, map);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        pendingSaveFile = filename;
        // Recorded when the save starts; the SAVED receiver copies it into lastSavedTime.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, msg);
    }

    final void loadCache(String filename) {
        // Skips an empty name or a file that is already being loaded; the result comes back
        // through AudioCacheLoaderReceiver, which applies it only if the name is still
        // currentCacheName.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(pendingLoadFile)) {
            return;
        }
        final Intent msg = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        pendingLoadFile = filename;
        // Started as a plain service, unlike the saver and the updater, which are started as
        // foreground services.
        startService(msg);
        if (filename.equals(queuedCacheName)) {
            queuedCacheName = "";
        }
    }

    /**
     * If no map is registered for the file, an empty one is registered and a load is started, so
     * the cache becomes current at once and is filled when LOADED arrives. Otherwise the
     * registered map is reused and, when merge is set, the outgoing map is merged into it.
     */
    private void switchCurrentCache(String filename, boolean merge) {
        final AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheItems(), mapEventListener);
            // The listener must be set on each new map; onCreate only sets it on the map that
            // exists at startup.
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newMap.deleteListener = mapEventListener;
            newMap.statusListener = cacheStatusListener;
            // Merging is skipped when the target is already the current map, so a map is never
            // merged into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set after loadCache is called; the loader's LOADED broadcast arrives later and then
        // matches this name.
        currentCacheName = filename;
    }

    private void startForegroundNotification(Notification notification) {
        // Every download that gets queued raises the count here; the receivers lower it and leave
        // the foreground when it reaches zero.
        activeDownloadCount++;
        startForeground(AUDIO_NOTIFICATION_ID, notification);
    }

    /**
     * Returns true only when filename is not the current cache and a map for it is registered. The
     * loaded map absorbs the previous current map, becomes current under currentCacheName, and its
     * old file is deleted and marked missing.
     */
    private boolean finishMerge(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(currentCacheName)) {
            return false;
        }
        final AudioCacheMap mergeMap = getCacheMap(filename);
        if (mergeMap != null) {
            if (mergeMap != null) {
                mergeMap.deleteListener = mapEventListener;
                mergeMap.statusListener = cacheStatusListener;
                if (mergeMap != cacheMap && cacheMap != null) {
                    mergeMap.merge(cacheMap);
                }
                // The merged map replaces the current one but keeps currentCacheName, so it is
                // registered again under that name.
                cacheMap = mergeMap;
                registerCacheMap(currentCacheName, cacheMap);
            }
            final File oldCacheFile = this.getFileStreamPath(filename);
            final String filePath = oldCacheFile.getAbsolutePath();
            if (oldCacheFile.exists()) {
                // The file is deleted off the calling thread through FileDeleteTask, and its
                // callback does nothing with the result.
                new FileDeleteTask(new MergedCacheDeleteCallback(this, filePath)).execute(filePath);
            }
            // Marked missing at once, before the delete finishes, so mergeAndDeleteCache will not
            // load this file again.
            AudioCacheService.markFileNotFound(this, filename);
            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                // Removes the registry entry for the merged file; its map now lives under
                // currentCacheName.
                AudioCacheService.cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT; the
     * download-related ones carry the key in EXTRA_FROM_URI and the local path in EXTRA_TO_PATH.
     */
    final void broadcastDownloading(String key, String path) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADING);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Sent instead of starting a download when the item is flagged as downloaded and its file
     * still exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ALREADY_IN_CACHE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Used for both load and save cancellations, which are told apart only by the file name.
     */
    final void broadcastCancelled(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastLoaded(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastSaved(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Generic error with an empty EXTRA_FILE; broadcastErrorMessage adds the key and a message
     * instead.
     */
    final void broadcastError() {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastErrorMessage(String filename, String msg) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcast.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * For example, a change at 5000 with the last save started at 4000 counts as changed; once a
     * save started at 6000 succeeds, it no longer does.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentCacheName; if that name is empty, startSaving returns
     * without doing anything.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentCacheName, cacheMap);
        }
    }

    /**
     * Returns an empty string rather than null after onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Looks for '/' first and falls back to '\' only when there is none. For example, C:\a\b.mp3
     * gives b.mp3, a/b\c.mp3 gives b\c.mp3, and a name with neither separator is returned
     * unchanged.
     */
    static String extractFileName(String filepath) {
        if (filepath == null) {
            return "";
        }
        int index = filepath.lastIndexOf('/');
        if (index < 0) {
            index = filepath.lastIndexOf('\\');
        }
        if (index >= 0) {
            return filepath.substring(index + 1);
        }
        return filepath;
    }

    /**
     * filename must not be null, and an empty name is ignored. Switching from a named cache saves
     * the outgoing map under its own name first. Only when no cache name is set yet is the
     * in-memory map merged into the new one, so items added before any cache was chosen are kept.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    // Registering before saveCache keeps the outgoing map reachable under its name
                    // after cacheMap is replaced below.
                    registerCacheMap(currentCacheName, cacheMap);
                    saveCache(currentCacheName);
                    switchCurrentCache(filename, false);
                    return;
                }
                switchCurrentCache(filename, true);
                return;
            }
            // With no map at all there is nothing to merge.
            switchCurrentCache(filename, false);
        }
    }

    /**
     * Starts a merge-mode load of another cache file, whose LOADED result goes to finishMerge.
     * Files already marked missing, and the current cache itself, are skipped; filename must not
     * be null.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (isFileNotFound(filename)) {
                return;
            }
            if (filename.equals(currentCacheName)) {
                return;
            }
            final Intent msg = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            msg.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            startService(msg);
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // Null-safe, so it can be called on any key before the set exists.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, is already downloaded with its file present,
     * or a new download was started. Returns false for an empty key, a cleared map or unavailable
     * storage.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the map and key guards, so a duplicate request returns true without
        // touching state or the notification.
        if (isPendingDownload(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        // Unless overwrite is set, the downloaded flag counts only while the file still exists; a
        // flagged item whose file is gone is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            final File localFile = new File(path);
            if (localFile.exists()) {
                cacheMap.setState(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        if (CacheSettings.isStorageAvailable()) {
            // Raises the active count and enters the foreground before the downloader starts, so
            // the count lines up with the completion broadcasts that lower it.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build()
            );
            cacheMap.setState(key, CacheItem.CacheState.QUEUED);
            // Makes sure the cache directory exists before a path inside it is created for the
            // key.
            new File(cacheMap.getDirectory()).mkdirs();
            final String path = cacheMap.createPath(key);
            cacheMap.setPath(key, path);
            final Intent msg = new Intent(AudioCacheService.this, FileDownloader.class);
            msg.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
            msg.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(key));
            msg.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
            msg.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            // The current cache name travels with the download, so a completion after a cache
            // switch can be routed to AudioCacheUpdater.
            msg.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
            msg.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                msg.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The overwrite argument only decides the already-in-cache check above; the downloader
            // always receives false.
            msg.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            msg.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            startService(msg);
            // Added after startService; the DOWNLOADING broadcast adds the key again, which
            // changes nothing because the collection is a set.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    public final boolean downloadFile(String key) {
        return enqueueDownload(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getState(key);
            // Only items in the QUEUED or DOWNLOADING state get a cancel request; any CANCELLED
            // broadcast that follows is handled by FileDownloaderReceiver.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent msg = new Intent("com.ixlerel.dev12180.app159317.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                msg.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                msg.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                msg.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                startService(msg);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change only the text and the progress bar of
        // the same notification.
        if (notificationBuilder == null) {
            final String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final void setItemProgressPercent(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true whenever storage is available and the item is flagged as downloaded, even if
     * the path is empty or the delete later fails; a failure is reported by broadcast.
     */
    public final boolean deleteCache(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isStorageAvailable() && cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    final File localFile = new File(path);
                    if (localFile.exists()) {
                        // Captures the current map, so a callback that finishes after a cache
                        // switch still updates the map that held the item.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.Callback() {

                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file that is already gone only needs the flag cleared and the state
                        // reset to READY.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() after the map has been cleared.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isInCache(String key) {
        return cacheMap != null && cacheMap.isDownloaded(key);
    }

    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getTempPath(String key) {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    static int getMaxCacheItems() { return DEFAULT_MAX_CACHE_ITEMS; }

    /**
     * A null map removes the entry for the name; an empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMaps != null) {
            if (map != null) {
                AudioCacheService.cacheMaps.put(filename, map);
            } else {
                AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null when the name is empty, when the registry has not been created yet, or when
        // nothing is registered under the name.
        if (filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null) {
            return null;
        }
        final AudioCacheMap cacheMap = AudioCacheService.cacheMaps.get(filename);
        return cacheMap;
    }

    // remembers cache files that no longer exist so they are not merged again
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Written with apply, so the flag is visible to isFileNotFound in this process at once
            // while the disk write happens in the background.
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean isFileNotFound(String filename) {
        if (filename != null && filename.length() > 0) {
            // Defaults to false when no flag has been stored for the file.
            final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
            }
        }
        return false;
    }

    /**
     * Prefix for every action, broadcast and extra name below.
     */
    private static final String PACKAGE_NAME = "com.ixlerel.dev12180.app159317";
    public static final String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";
    public static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
    /**
     * Carries the item key (its source URL) in commands and broadcasts alike.
     */
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    public static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    /**
     * Holds the item key on status broadcasts but an error message on downloader error broadcasts.
     */
    public static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
}

/*
 * Saves on the worker thread the map that AudioCacheService holds under the file name; with no map
 * registered it reports ERROR and leaves the file alone. onStartCommand runs on the main thread
 * and raises the service to foreground before the intent is queued. The foreground state is
 * dropped after each save is reported, and again in onDestroy.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the map AudioCacheService registered under a file name to that file,
 * and broadcasts SAVED, CANCELLED or ERROR with the name. It is started with
 * startForegroundService, so it goes foreground at once (on the channel AudioCacheService made).
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile CancelableTask saveTask;
    /**
     * It is set only where the notification was posted, so stopForeground is called only after
     * startForeground.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted only on O and later; earlier versions save without going
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The notification is already up before super queues the intent, so the service is
        // foreground before any save begins.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final CancelableTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or when the save throws.
        String result = "ERROR";
        if (map != null) {
            final CancelableTask task = saveTask = new CancelChecker();
            try {
                map.save(this, filename, task);
                // A cancelled save returns before writing, so the file keeps its earlier contents.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }
        final Intent i = new Intent("com.ixlerel.dev12180.app159317.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
        // Leaves foreground and removes the notification once this save has been broadcast.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}

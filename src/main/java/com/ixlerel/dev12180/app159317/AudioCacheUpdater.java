/*
 * Background service that records one audio cache entry as downloaded and reports the outcome
 * through local broadcasts tagged CANCELLED, ERROR or SAVED. Each intent is first seen on the main
 * thread in onStartCommand, which may put the service in the foreground and handles CANCEL at
 * once, and is then queued for onHandleIntent on the worker thread. onHandleIntent loads the named
 * AudioCacheMap, updates one key and saves it back. The shared volatile downloadTask is how a
 * CANCEL arriving on the main thread reaches the load or save running on the worker thread.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Notification channel id, used both when the channel is created and when the foreground
     * notification is built.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * True only between startForeground and the matching stopForeground, so those later calls run
     * only after the service actually went foreground.
     */
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile CancelableTask downloadTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the triggering intent's extras so listeners can tell which item was cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26, the same level at which onStartCommand posts the
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AudioCacheUpdater.CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Keeps the saving notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notification.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals any load or save still running on the worker thread to cancel.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every early exit breaks out here so the foreground state below is still cleared
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            // SET_DOWNLOADED needs non-empty filename, key and path extras; if any is missing or
            // empty, an ERROR broadcast is sent and nothing is loaded.
            if ("com.ixlerel.dev12180.app159317.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.AUDIO_CACHE_FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {

                    String key = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.KEY");
                    if (key != null && key.length() > 0) {

                        String path = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.PATH");
                        if (path != null && path.length() > 0) {

                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // A fresh task is installed before loading so a CANCEL handled on the
                            // main thread can reach it.
                            downloadTask = new CancelChecker();
                            try {
                                audioCacheMap.load(this, audioCacheFilename, downloadTask);
                                // On cancellation the map is left untouched and the file is never
                                // saved.
                                if (downloadTask != null && downloadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    downloadTask = null;
                                    break handle;
                                }
                                downloadTask = null;
                            } catch (FileNotFoundException e) {
                                // ignore
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                downloadTask = null;
                                break handle;
                            }

                            // A missing cache file is not an error, so these updates then apply to
                            // the map as newly constructed.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                downloadTask = new CancelChecker();
                                try {
                                    // A new task guards the save, since the load's task was
                                    // cleared above.
                                    audioCacheMap.save(this, audioCacheFilename, downloadTask);
                                    if (downloadTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handle;
                                    }
                                    downloadTask = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    sendErrorBroadcast(intent);
                                    break handle;
                                }

                                // SAVED carries the original extras so receivers can match it to
                                // the key they asked about.
                                Intent i = new Intent();
                                i.setAction("com.ixlerel.dev12180.app159317.AudioCacheUpdater.broadcast.SAVED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null)
                                    i.putExtras(intent.getExtras());
                                broadcastManager.sendBroadcast(i);
                            } else
                                sendErrorBroadcast(intent);
                        } else
                            sendErrorBroadcast(intent);
                    } else
                        sendErrorBroadcast(intent);
                } else
                    sendErrorBroadcast(intent);
            } else if ("com.ixlerel.dev12180.app159317.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Runs after every intent, including early exits through the label, so the notification
        // does not outlive the job.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so it can act while onHandleIntent is
     * still busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // CANCEL takes effect here rather than waiting in the queue behind the running
                // job.
                if (action.equals("com.ixlerel.dev12180.app159317.AudioCacheUpdater.action.CANCEL")) {
                    CancelableTask task = downloadTask;
                    if (task != null)
                        task.cancel();
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }

        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

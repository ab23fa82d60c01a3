/*
 * Loads a saved cache index on the IntentService's worker thread, while onDestroy on the main
 * thread can stop the load through the shared task field. The outcome goes out as a local
 * broadcast whose action ends in the result word.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads a cache map file and registers the map with AudioCacheService under
 * the file's name before it broadcasts LOADED. Every result (LOADED, FILE_NOT_FOUND, CANCELLED,
 * ERROR) carries the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * It is volatile because the worker thread sets and clears it while onDestroy reads it on the
     * main thread; it is null whenever no load runs.
     */
    private volatile CancelableTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        final CancelableTask task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = new AudioCacheMap();
        final CancelableTask task = loadTask = new CancelChecker();
        String result;
        try {
            map.load(this, filename, task);
            // A cancelled load holds only part of the entries, so it is not registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        loadTask = null;
        final Intent i = new Intent("com.ixlerel.dev12180.app159317.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // When the request lacks the flag, it goes out as false.
        i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(i);
    }
}

package com.ixlerel.dev12180.app159317;

import android.os.Environment;

/**
 * Settings of the audio cache, which keeps its files on external storage.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads left over (for example from before a restart) are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}

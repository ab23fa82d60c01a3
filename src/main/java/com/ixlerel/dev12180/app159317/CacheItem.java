package com.ixlerel.dev12180.app159317;

/**
 * One entry of the audio cache index. fileName is the entry's key, the track's URL; path is where
 * its file is kept once downloaded.
 */
public class CacheItem {

    /**
     * Names travel as the STATUS extra and are kept in the saved index.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    String path = "";
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}

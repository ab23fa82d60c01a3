package com.ixlerel.dev12180.app159317;

/**
 * Told of each status set on an entry of an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}

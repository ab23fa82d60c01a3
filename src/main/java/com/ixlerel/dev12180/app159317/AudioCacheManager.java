package com.ixlerel.dev12180.app159317;

/**
 * The role of the service that owns the audio cache; AudioCacheService implements it and no
 * caller asks more of it.
 */
public interface AudioCacheManager {
}

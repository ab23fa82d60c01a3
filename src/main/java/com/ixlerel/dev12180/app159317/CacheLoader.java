package com.ixlerel.dev12180.app159317;

/** A load of the cache index that a screen holds while the cache service is connected. */
interface CacheLoader {
}

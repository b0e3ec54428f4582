package com.ixlerel.dev470543.app725817;

/**
 * Settings of the audio cache. They are static because their readers have no Context; the
 * cache directory is set by AudioCacheService when it is created.
 */
public class CacheSettings {

    /**
     * volatile so that a directory set by the service on one thread is seen by readers on any
     * other.
     */
    static volatile String cacheDirectory = "";

    /**
     * Tracks may be downloaded to, and deleted from, the cache.
     */
    static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * Downloaded files are kept and played from the cache.
     */
    static boolean isEnabled() {
        return true;
    }

    /**
     * Downloads left queued are started again once the cache service is bound.
     */
    static boolean isQueuedDownloadEnabled() {
        return true;
    }
}

/*
 * Lists the operations a bound client may call on the audio cache: loading map files, downloading,
 * deleting, and reading or changing one item's state, position or pin.
 */
package com.ixlerel.dev470543.app725817;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheController {

    void setCurrentFile(String filename);

    void requestLoad(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    /**
     * AudioService checks this with a track's uri before calling getCachedFilePath, and streams
     * the uri when the path is empty or its file is missing.
     */
    boolean isCacheReady(String key);

    String getCacheKey(String key);

    String getCachedFilePath(String key);

    String getCachePath();

    void setItemState(String key, int position, CacheItem.CacheState state);

    void setItemPosition(String key, int position);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemPinned(String key, boolean pinned);
}

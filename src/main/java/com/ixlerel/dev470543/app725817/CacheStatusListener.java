package com.ixlerel.dev470543.app725817;

/**
 * Told of every change to an item of an AudioCacheMap, with the item's status after it.
 */
public interface CacheStatusListener {

    void onStatusChanged(String uri, CacheItem.CacheState state);
}

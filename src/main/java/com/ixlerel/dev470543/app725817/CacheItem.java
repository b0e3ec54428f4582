package com.ixlerel.dev470543.app725817;

/**
 * One track in an AudioCacheMap: its status, whether its file was downloaded for offline use
 * (pinned), where that file is, and the saved playback position (position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * key and filePath start as "" rather than null, so readers can call String methods on a fresh
     * item.
     */
    public String key = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String filePath = "";
    public int position;
    /**
     * Wall-clock millis of the last change; the newer item wins a merge.
     */
    public long lastModified;

    static CacheItem createEmpty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so this copy shares nothing
     * mutable with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.key = key;
        item.state = state;
        item.pinned = pinned;
        item.filePath = filePath;
        item.position = position;
        item.lastModified = lastModified;
        return item;
    }
}

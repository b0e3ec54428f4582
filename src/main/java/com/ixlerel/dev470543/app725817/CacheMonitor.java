package com.ixlerel.dev470543.app725817;

/**
 * Placeholder for a watcher of the audio cache. The player screen only keeps a field of this
 * type and clears it; nothing is asked of it.
 */
public class CacheMonitor {
}

package com.ixlerel.dev470543.app725817;

/**
 * The task handed to an AudioCacheMap load or save so that the service running it can stop it.
 */
public class DownloadTask extends CacheTask {

    /**
     * Holds no state of its own; cancelling comes wholly from CacheTask.
     */
    public DownloadTask() {
    }
}

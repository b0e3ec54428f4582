package com.ixlerel.dev470543.app725817;

/**
 * A cancellable unit of cache work. cancel is called on the main thread while the work polls
 * isCancelled on a worker thread.
 */
public abstract class CacheTask {

    /**
     * volatile so that a cancel made on the main thread is seen by the worker's next poll.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

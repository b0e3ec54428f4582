package com.ixlerel.dev470543.app725817;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkController {

    private static final int BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting again only after the task has run keeps at most one pending callback, so a
            // single removeCallbacks in stop ends the cycle.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the repeating; a second start restarts it rather than running it twice as often.
     */
    public void start() {
        handler.removeCallbacks(repeater);
        // The first run comes half a second after start, not at once.
        handler.postDelayed(repeater, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}

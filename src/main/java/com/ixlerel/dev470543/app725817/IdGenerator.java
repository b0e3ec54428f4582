package com.ixlerel.dev470543.app725817;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on every call.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Ids start at 1 and are unique across threads until the int wraps to negative values.
        return lastId.incrementAndGet();
    }
}

package com.torvatec.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small per-key fixed-window rate limiter.
 */
public final class RateLimiter<K> {
    private final Map<K, Window> windows = new ConcurrentHashMap<>();

    /**
     * Attempts to admit another operation for key.
     *
     * @param key key to rate-limit
     * @param max maximum operations in window
     * @param windowMillis current window duration in milliseconds
     * @return true when operation is allowed
     */
    public boolean allow(K key, int max, long windowMillis) {
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent callers on the same key never lose an
        // increment. The window restarts only once windowMillis has passed since its start, not
        // since the last call.
        Window window = windows.compute(key, (ignored, current) -> {
            if (current == null || now - current.startedAt >= windowMillis) return new Window(now, 1);
            return new Window(current.startedAt, current.count + 1);
        });
        // Denied calls still raise the count, so with max 3 the fourth and later calls in a window
        // all return false.
        return window.count <= max;
    }

    /**
     * Removes all state for a key.
     */
    public void clear(K key) {
        windows.remove(key);
    }

    private record Window(long startedAt, int count) {}
}

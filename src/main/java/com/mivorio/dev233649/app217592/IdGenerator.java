package com.mivorio.dev233649.app217592;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh number per call, for PendingIntent request codes.
 */
public class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        // Starts at 1. Numbers are unique only within the running process and restart after it
        // dies.
        return counter.incrementAndGet();
    }
}

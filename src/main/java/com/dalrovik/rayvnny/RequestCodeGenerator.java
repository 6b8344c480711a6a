package com.dalrovik.rayvnny;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so no PendingIntent replaces another. */
public final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Starts at 1. Codes are distinct only while the process lives.
        return last.incrementAndGet();
    }
}

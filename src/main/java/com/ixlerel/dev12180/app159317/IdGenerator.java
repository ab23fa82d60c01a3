package com.ixlerel.dev12180.app159317;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids unique within the process, such as request codes that keep PendingIntents apart. */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}

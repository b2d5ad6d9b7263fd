/*
 * Hands out ids from one shared AtomicInteger, so calls from any thread get distinct values
 * starting at 1.
 */
package com.dev.app.hani.chakir;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one each call, so that no PendingIntent with older extras
 * is reused.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}

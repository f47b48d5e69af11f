/*
 * Hands out increasing ints from one atomic counter, so two threads never get the same id; the
 * first call returns 1001.
 */
package com.fenvirel.noahwanitaku2019;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids for notifications and pending-intent request codes, a new one each call. */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}

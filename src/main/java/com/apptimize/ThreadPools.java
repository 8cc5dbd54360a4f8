/*
 * Creates both executors once, at class load; the cached pool adds threads as needed and reuses
 * idle ones.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared executors. */
final class ThreadPools {
    /** Runs tasks one at a time, in order. */
    static final ExecutorService serial = Executors.newSingleThreadExecutor();
    /** Runs background work. */
    static final ExecutorService background = Executors.newCachedThreadPool();

    private ThreadPools() {}
}

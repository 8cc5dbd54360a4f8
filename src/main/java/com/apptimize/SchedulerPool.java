/*
 * One static single-thread scheduler, so delayed tasks submitted to it never overlap and run one
 * at a time.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// Shared scheduler for delayed SDK work.
final class SchedulerPool {
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private SchedulerPool() {
    }
}

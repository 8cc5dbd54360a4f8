package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Delayed scheduler has four state-modifying public methods
 *
 * runNow - schedule an action at T=0
 * scheduleAfter - schedule an action to run at T=delay if current scheduled action is not scheduled for earlier
 * scheduleBefore - schedule an action to run in T=delay if current action is not scheduled for later
 * cancel - cancel any scheduled action, do not allow further scheduling
 */
public class DelayedScheduler {
    final Object lock = new Object();
    boolean running;
    private boolean cancelled;
    private ScheduledFuture<?> future;
    private final ScheduledExecutorService executor;
    final BaseTask host;

    DelayedScheduler(ScheduledExecutorService executor, BaseTask host) {
        this.executor = executor;
        this.host = host;
    }

    public void runNow() {
        scheduleAfter(0);
    }

    public void scheduleAfter(long delayMilliseconds) {
        synchronized (lock) {
            if (cancelled) {
                return;
            } else if (future != null) {
                long existingDelay = future.getDelay(TimeUnit.MILLISECONDS);
                if (existingDelay > delayMilliseconds) {
                    future.cancel(false);
                } else {
                    if (!running) {
                        return;
                    }
                }
            }
            scheduleFuture(delayMilliseconds);
        }
    }

    public void scheduleBefore(long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) < delay) {
                    future.cancel(false);
                    if (BuildConfigFlags.mode == 0) {
                        scheduleFuture(delay);
                        return;
                    }
                }
                if (!running) {
                    return;
                }
            }
            scheduleFuture(delay);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleFuture(long delayMilliseconds) {
        running = false;
        future = executor.schedule(new DelayedRunnable(this), delayMilliseconds, TimeUnit.MILLISECONDS);
    }
}

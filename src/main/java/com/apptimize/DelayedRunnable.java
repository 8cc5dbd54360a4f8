/*
 * A task bound to one DelayedScheduler for its whole life.
 */
package com.apptimize;

// Fires the scheduler's host action; marks the pending action as running first so it can be rescheduled.
class DelayedRunnable implements Runnable {
    final DelayedScheduler scheduler;

    DelayedRunnable(DelayedScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        synchronized (scheduler.lock) {
            scheduler.running = true;
        }
        // The host runs after the lock is released, so other threads can take the scheduler's lock
        // while the host works.
        scheduler.host.run();
    }
}

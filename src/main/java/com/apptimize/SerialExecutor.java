/*
 * Wraps each task so that, when it finishes or throws, the next queued task is handed to the
 * underlying executor. active is non-null while a task is in flight. execute and scheduleNext
 * share the object lock, so a new submission and a completion cannot both start a task.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs tasks on the given executor one at a time, in submission order. */
class SerialExecutor implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // In finally so that a throwing task still releases the next one; without it
                    // the queue would stall.
                    scheduleNext();
                }
            }
        });
        // Starts a task only when idle; otherwise the active task's completion schedules the one
        // just queued.
        if (active == null) {
            scheduleNext();
        }
    }

    void submit(Runnable task) {
        execute(task);
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}

/*
 * Task that runs and discards the callbacks the cache stored for one generation. Removing the list
 * first means a second dispatch of the same generation finds nothing.
 */
package com.apptimize;

import java.util.List;

/** Runs the callbacks waiting for one generation of image loads. */
class CallbackDispatchTask extends BaseTask {
    final ImageCache cache;
    private final int generation;

    CallbackDispatchTask(ImageCache cache, int generation) {
        this.cache = cache;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<BaseTask> tasks = cache.callbacks.remove(Integer.valueOf(generation));
        if (tasks != null) {
            for (BaseTask task : tasks) {
                // Callbacks run in list order on this thread, and one that throws stops the rest.
                task.run();
            }
        }
    }
}

package com.apptimize;

import java.util.List;

/** Runs the callbacks waiting for one generation of image loads. */
class CallbackDispatchTask extends BaseTask {
    final ImageCache outer;
    private final int generation;

    CallbackDispatchTask(ImageCache outer, int generation) {
        this.outer = outer;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<BaseTask> tasks = outer.callbacks.remove(Integer.valueOf(generation));
        if (tasks != null) {
            for (BaseTask task : tasks) {
                task.run();
            }
        }
    }
}

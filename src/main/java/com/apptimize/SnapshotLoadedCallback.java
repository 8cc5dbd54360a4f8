/*
 * Task that runs the wrapped callback when run. A null callback makes it do nothing.
 */
package com.apptimize;

/**
 * Runs after a stored snapshot was loaded and the observers were told.
 */
class SnapshotLoadedCallback extends BaseTask {
    private final StateManager manager;
    private final BaseTask callback;

    SnapshotLoadedCallback(StateManager manager, BaseTask callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.run();
        }
    }
}

/*
 * A task that tells every StateManager listener the state changed, passing the manager's change
 * flag and the experiment set given at construction.
 */
package com.apptimize;

class PublishExperimentsTask extends BaseTask {
    private final StateManager manager;
    private final ExperimentSet experiments;

    PublishExperimentsTask(StateManager manager, ExperimentSet experiments) {
        this.manager = manager;
        this.experiments = experiments;
    }

    @Override
    public void run() {
        // Read once before the loop, so every listener gets the same flag.
        boolean overridden = manager.hasStateChanged();
        for (TrackingListener listener : manager.listeners) {
            listener.onStateChanged(overridden, experiments);
        }
    }
}

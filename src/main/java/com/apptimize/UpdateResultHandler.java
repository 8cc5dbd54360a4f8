/*
 * Chains two steps in one task: DataStore.processUpdate on the payload, then the optional subtask.
 */
package com.apptimize;

/** Completion of a requested update: processes its result, then runs the subtask. */
class UpdateResultHandler extends BaseTask {
    final DataStore dataStore;
    final ExperimentSet payload;
    final BaseTask subtask;

    UpdateResultHandler(DataStore dataStore, ExperimentSet payload, BaseTask subtask) {
        this.dataStore = dataStore;
        this.payload = payload;
        this.subtask = subtask;
    }

    @Override
    public void run() {
        dataStore.processUpdate(payload);
        // A null subtask is allowed; if processUpdate throws, the subtask does not run.
        if (subtask != null) {
            subtask.run();
        }
    }
}

/*
 * Task whose run asks the DataStore for an update, passing an EmptyTask built on the same store as
 * the follow-up.
 */
package com.apptimize;

/** Starts the first evaluation of the stored metadata. */
class InitialUpdateTask extends BaseTask {
    final DataStore dataStore;

    InitialUpdateTask(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void run() {
        dataStore.requestUpdate(new EmptyTask(dataStore));
    }
}

/*
 * Keeps a DataStore reference but performs no work when run.
 */
package com.apptimize;

class EmptyTask extends BaseTask {
    final DataStore dataStore;

    EmptyTask(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void run() {
    }
}

/*
 * Task that, when run, only logs its message under DataStore's tag.
 */
package com.apptimize;

/** Runs after the re-evaluation that a settings change requested. */
class SettingsChangedTask extends BaseTask {
    final DataStore dataStore;
    final String message;

    SettingsChangedTask(DataStore dataStore, String message) {
        this.dataStore = dataStore;
        this.message = message;
    }

    @Override
    public void run() {
        Logger.logDebug(DataStore.TAG, "Settings change applied " + message);
    }
}

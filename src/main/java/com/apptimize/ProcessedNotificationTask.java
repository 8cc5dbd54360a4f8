/*
 * A task that forwards its listener list to DataStore.notifyProcessedListeners, so the hand-off
 * happens on whatever thread runs the task and the data store decides where the listeners run.
 */
package com.apptimize;

import java.util.List;

/** Hands the processed listeners to the data store, which notifies them on the main thread. */
class ProcessedNotificationTask extends BaseTask {
    final DataStore dataStore;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedNotificationTask(DataStore dataStore, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.dataStore = dataStore;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        dataStore.notifyProcessedListeners(listeners);
    }
}

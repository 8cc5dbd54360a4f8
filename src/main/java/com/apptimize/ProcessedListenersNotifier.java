/*
 * A task that calls onExperimentsProcessed on each listener in list order, on whatever thread runs
 * it; the DataStore argument is not kept.
 */
package com.apptimize;

import java.util.List;

/** Calls each experiments-processed listener (on the main thread). */
class ProcessedListenersNotifier extends BaseTask {
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedListenersNotifier(DataStore dataStore, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}

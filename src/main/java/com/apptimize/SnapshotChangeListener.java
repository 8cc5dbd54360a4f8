/*
 * Adapter that turns each TrackingListener callback into one DataStore call: state changes become
 * applySnapshot, transitions become transitionSnapshots without the reason, and a reset becomes
 * notifyExperimentsProcessed.
 */
package com.apptimize;

/** Forwards the state manager's changes to the data store. */
class SnapshotChangeListener implements TrackingListener {
    final DataStore dataStore;

    SnapshotChangeListener(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void onStateChanged(boolean fromInside, ExperimentSet items) {
        dataStore.applySnapshot(fromInside, items);
    }

    @Override
    public void onTransition(StateSnapshot parent, StateSnapshot child, SnapshotChangeReason reason) {
        dataStore.transitionSnapshots(parent, child);
    }

    @Override
    public void onReset() {
        dataStore.notifyExperimentsProcessed();
    }
}

package com.apptimize;

/** Forwards changes of a pending-operation count to the data store. */
class PendingCountCallback {
    final DataStore dataStore;

    PendingCountCallback(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    void onCountChanged(Integer delta) {
        DataStore.access$adjustPendingCount(dataStore, delta);
    }
}

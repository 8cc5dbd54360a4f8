/*
 * Loads the entry store and marks it loaded only after load returns without throwing.
 */
package com.apptimize;

class StoreLoadTask extends BaseTask {
    final EntryStore entryStore;

    StoreLoadTask(EntryStore entryStore) {
        this.entryStore = entryStore;
    }

    @Override
    public void run() {
        entryStore.load();
        entryStore.loaded = true;
    }
}

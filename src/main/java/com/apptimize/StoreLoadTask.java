package com.apptimize;

class StoreLoadTask extends BaseTask {
    final EntryStore entryStore;

    StoreLoadTask(EntryStore entryStore) {
        this.entryStore = entryStore;
    }

    @Override
    public void run() {
        EntryStore._access$100(entryStore);
        EntryStore._access$1502(entryStore, true);
    }
}

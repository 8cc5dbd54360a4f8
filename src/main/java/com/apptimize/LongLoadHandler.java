/*
 * Persists a DataSyncManager's last version under the cache name lastSentVersion. load() writes
 * the manager's field while holding the manager's lock, and save() reads the value back through
 * getLastVersion().
 */
package com.apptimize;

/**
 * Loads and stores the last version a DataSyncManager sent.
 */
class LongLoadHandler implements CacheEntryHandler<Long> {
    private final DataSyncManager manager;

    LongLoadHandler(DataSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public String getName() {
        return "lastSentVersion";
    }

    @Override
    public void load(Long value) {
        synchronized (manager) {
            manager.lastVersion = value;
        }
    }

    @Override
    public Long save() {
        return manager.getLastVersion();
    }
}

/*
 * Builds one EntryStore over the factory's access, registers storeSent with a RemoteSender so
 * other processes can have entries stored here, and loads the store at once. The SyncedState
 * methods map onto the store: the checksum is the entry count, reload and reset both reload, and
 * save waits for queued work.
 */
package com.apptimize;

import java.util.concurrent.Executor;

// Holds an EntryStore for every process: the service process stores the entries, the others
// send theirs to it (see EntryAddTask).
class EntryStoreOwner implements SyncedState {
    final AppConfig appConfig;
    final Executor executor;
    final EntryStore store;
    final RemoteSender entryQueue;

    EntryStoreOwner(AppConfig appConfig, StoreFactory factory, Executor executor) {
        this.appConfig = appConfig;
        this.executor = executor;
        this.store = new EntryStore(this, factory.createAccess());
        try {
            // storeSent is found by name and parameter types, so renaming it or changing its
            // parameters makes this constructor throw IllegalStateException.
            this.entryQueue = new RemoteSenderBuilder(this)
                    .register(EntryAddTask.entryKey, EntryStoreOwner.class.getDeclaredMethod("storeSent", EntryBuilder.class, StoreFlushing.class))
                    .build(appConfig.getServiceManager());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        reload();
    }

    // Runs in the service process for an entry that another process sent.
    void storeSent(EntryBuilder builder, StoreFlushing flushing) {
        store.add(builder, flushing);
    }

    @Override
    public long getChecksum() {
        return store.getEntries().size();
    }

    @Override
    public void reload() {
        store.reload();
    }

    // Entries are written as they come: stopping waits until the queued ones are.
    @Override
    public void save() {
        store.awaitQueued();
    }

    @Override
    public void reset() {
        store.reload();
    }
}

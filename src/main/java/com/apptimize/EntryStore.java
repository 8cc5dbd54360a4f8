/*
 * Keeps an in-memory list of entries that mirrors the store's record table. Adding, reloading and
 * waiting are queued as tasks on the owner's executor. getEntries, remove, load and store run
 * under lock, so the list and the table change together.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

// Entries kept in the record table of a store, written by the service process only.
class EntryStore {
    private static final String TAG = EntryStore.class.getSimpleName();

    final EntryStoreOwner owner;
    private final StoreAccess access;
    final Object lock = new Object();
    private final List<JSONObject> entries = new ArrayList<JSONObject>();
    /**
     * While true, load keeps the current list. reload clears it and queues a load, so the table is
     * read again.
     */
    boolean loaded;

    EntryStore(EntryStoreOwner owner, StoreAccess access) {
        this.owner = owner;
        this.access = access;
    }

    // Queues an entry: stored here in the service process, sent to it from the others.
    void add(EntryBuilder builder, StoreFlushing flushing) {
        owner.executor.execute(new EntryAddTask(this, builder, flushing));
    }

    void reload() {
        loaded = false;
        owner.executor.execute(new StoreLoadTask(this));
    }

    // Waits until every entry queued before has been handled (or the waiting thread is interrupted).
    void awaitQueued() {
        // The latch is released by a task queued behind the earlier ones. If that task never runs,
        // the caller blocks until interrupted, and the interrupt flag is then set again so the
        // caller can still see it.
        CountDownLatch latch = new CountDownLatch(1);
        owner.executor.execute(new LatchCountDownTask(this, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    List<JSONObject> getEntries() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate it without the lock while other threads add
            // entries.
            return new ArrayList<JSONObject>(entries);
        }
    }

    // Drops entries (as returned by getEntries) once they are no longer needed, e.g. uploaded.
    void remove(List<JSONObject> done) {
        synchronized (lock) {
            access.delete(done);
            // removeAll matches by equals, which JSONObject takes from Object, so only the very
            // instances handed out by getEntries are removed from memory.
            entries.removeAll(done);
        }
    }

    void load() {
        synchronized (lock) {
            if (loaded) {
                return;
            }
            entries.clear();
            entries.addAll(access.readAll());
        }
    }

    void store(EntryBuilder builder, StoreFlushing flushing) {
        int count;
        synchronized (lock) {
            try {
                StoredRecord record = builder.build();
                access.insert(Collections.singletonList(record));
                entries.add(record.toJson());
            } catch (JSONException e) {
                Logger.logErrorThrowable(TAG, "Entry not stored", e);
                return;
            }
            count = entries.size();
        }
        // onStored runs after the lock is released, with the list size just after this entry was
        // added. A build failure returns earlier, so in that case onStored is not called.
        flushing.onStored(count);
    }
}

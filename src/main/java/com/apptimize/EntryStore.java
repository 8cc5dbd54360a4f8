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

    final EntryStoreOwner this$0;
    private final StoreAccess access;
    private final Object lock = new Object();
    private final List<JSONObject> entries = new ArrayList<JSONObject>();
    private boolean loaded;

    EntryStore(EntryStoreOwner owner, StoreAccess access) {
        this.this$0 = owner;
        this.access = access;
    }

    // Queues an entry: stored here in the service process, sent to it from the others.
    void add(EntryBuilder builder, StoreFlushing flushing) {
        this$0.executor.execute(new EntryAddTask(this, builder, flushing));
    }

    void reload() {
        loaded = false;
        this$0.executor.execute(new StoreLoadTask(this));
    }

    // Waits until every entry queued before has been handled (or the waiting thread is interrupted).
    void awaitQueued() {
        CountDownLatch latch = new CountDownLatch(1);
        this$0.executor.execute(new LatchCountDownTask(this, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    List<JSONObject> getEntries() {
        synchronized (lock) {
            return new ArrayList<JSONObject>(entries);
        }
    }

    // Drops entries (as returned by getEntries) once they are no longer needed, e.g. uploaded.
    void remove(List<JSONObject> done) {
        synchronized (lock) {
            access.delete(done);
            entries.removeAll(done);
        }
    }

    private void load() {
        synchronized (lock) {
            if (loaded) {
                return;
            }
            entries.clear();
            entries.addAll(access.readAll());
        }
    }

    private void store(EntryBuilder builder, StoreFlushing flushing) {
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
        flushing.onStored(count);
    }

    static void _access$100(EntryStore store) {
        store.load();
    }

    static void _access$700(EntryStore store, EntryBuilder builder, StoreFlushing flushing) {
        store.store(builder, flushing);
    }

    static boolean _access$1502(EntryStore store, boolean loaded) {
        store.loaded = loaded;
        return loaded;
    }

    static Object _access$1700(EntryStore store) {
        return store.lock;
    }
}

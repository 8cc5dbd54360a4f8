/*
 * Holds the parser and handler pairs registered with addEntry. loadAll and scheduleSaveDefault
 * hand a LoadTask or SaveTask to the service manager's runLocked, and those tasks call load or
 * save. Both open a store session and walk every entry by its handler's name. Load parses each
 * stored string with the entry's parser and passes the result to the handler, and save writes
 * String.valueOf of each handler's value. An error on one entry is logged and reported but does
 * not stop the others. After pause, saves are no longer scheduled, but loads still are.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and saves an owner's named values in a store, holding the cross-process store lock.
 */
class PersistentCache {
    /**
     * Shared parser instances; EXPOSURE_KEY is the same object as jsonKey.
     */
    static final ValueParser<JSONObject> jsonKey = new JsonObjectParser();
    static final ValueParser<Long> longKey = new LongParser();
    static final ValueParser<JSONObject> EXPOSURE_KEY = jsonKey;
    private static final String TAG = PersistentCache.class.getSimpleName();

    private final SyncedState owner;
    private final StoreFactory store;
    private final AppConfig context;
    /**
     * Load and save visit entries in registration order; the list is guarded by this object's
     * monitor, since addEntry, load and save are synchronized.
     */
    private final List<ParserHolder<?>> entries = new ArrayList<>();
    /**
     * Volatile so that a pause on one thread is seen by a later scheduleSaveDefault on another;
     * only pause changes it, and only to true.
     */
    private volatile boolean paused = false;

    PersistentCache(SyncedState owner, StoreFactory store, AppConfig context) {
        this.owner = owner;
        this.store = store;
        this.context = context;
    }

    synchronized <T> void addEntry(ValueParser<T> parser, CacheEntryHandler<T> handler) {
        ParserHolder<T> holder = new ParserHolder<>();
        holder.parser = parser;
        holder.handler = handler;
        entries.add(holder);
    }

    void loadAll() {
        context.getServiceManager().runLocked(new LoadTask(this));
    }

    void scheduleSaveDefault() {
        // The check happens when the save is scheduled, so a SaveTask already handed over still
        // runs after pause.
        if (!paused) {
            context.getServiceManager().runLocked(new SaveTask(this));
        }
    }

    void pause() {
        paused = true;
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        StoreReader reader = store.createSession();
        for (ParserHolder<?> holder : entries) {
            // The unchecked cast lets the parser's result go to the handler; addEntry paired both
            // with the same T, so the types agree.
            CacheEntryHandler<Object> handler = (CacheEntryHandler<Object>) holder.handler;
            String stored = reader.read(handler.getName());
            // A name with no stored value leaves its handler untouched.
            if (stored == null) {
                continue;
            }
            try {
                handler.load(holder.parser.parse(stored));
            } catch (JSONException e) {
                Logger.logTaggedWarningThrowable(TAG, handler.getName(), e);
                context.getErrorReporter().dispatch(EventPriority.ERROR, new ErrorInfoMap(this, holder, e));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void save() {
        StoreReader writer = store.createSession();
        for (ParserHolder<?> holder : entries) {
            CacheEntryHandler<Object> handler = (CacheEntryHandler<Object>) holder.handler;
            try {
                Object value = handler.save();
                // A null value writes nothing for that name.
                if (value != null) {
                    writer.write(handler.getName(), String.valueOf(value));
                }
            } catch (JSONException e) {
                Logger.logTaggedWarningThrowable(TAG, handler.getName(), e);
                context.getErrorReporter().dispatch(EventPriority.ERROR, new ErrorInfoMap(this, holder, e));
            }
        }
    }

    /**
     * Static nested tasks hold an explicit reference to the cache rather than an implicit outer
     * one, and only forward to load or save.
     */
    private static final class LoadTask extends BaseTask {
        private final PersistentCache cache;

        LoadTask(PersistentCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            cache.load();
        }
    }

    private static final class SaveTask extends BaseTask {
        private final PersistentCache cache;

        SaveTask(PersistentCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            cache.save();
        }
    }
}

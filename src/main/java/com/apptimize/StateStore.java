/*
 * Keeps one ConfigPayload in memory and mirrors it in a persistent store under the key "payload".
 * The constructor and activate load it back through readPayload, setPayload writes or removes it,
 * and clear removes it through setPayload. All public methods synchronize on the instance, so a
 * reader never sees a half-done set or reload.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one config payload in memory and in a persistent store.
 */
public class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();
    private static final String PAYLOAD_KEY = "payload";
    private final StoreFactory store;
    private final AppConfig context;
    private final boolean override;
    private ConfigPayload payload;

    public StateStore(StoreFactory store, AppConfig context, boolean override) {
        this.store = store;
        this.context = context;
        this.override = override;
        // Loads whatever was persisted, so the payload starts as null when the store is empty or
        // its entry cannot be read.
        this.payload = read();
    }

    public synchronized ConfigPayload getPayload() {
        return payload;
    }

    public synchronized void setPayload(ConfigPayload payload) {
        // Memory is updated first; if toJson throws, the error is logged and reported instead of
        // thrown, and the stored copy keeps its earlier value because write is never reached.
        this.payload = payload;
        try {
            if (payload == null) {
                store.createSession().remove(PAYLOAD_KEY);
            } else {
                store.createSession().write(PAYLOAD_KEY, payload.toJson().toString());
            }
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(TAG, e.getMessage(), e);
            context.getErrorReporter().report(EventPriority.ERROR, e);
        }
    }

    // Makes this store current again: reloads what was persisted.
    public synchronized void activate() {
        payload = read();
    }

    public synchronized void clear() {
        setPayload(null);
    }

    /**
     * Opens a new session for each read.
     */
    private ConfigPayload read() {
        return readPayload(store.createSession(), context);
    }

    // The payload kept in the store, or null when there is none or it cannot be read.
    static ConfigPayload readPayload(StoreReader reader, AppConfig context) {
        String stored = reader.read(PAYLOAD_KEY);
        if (stored == null) {
            return null;
        }
        try {
            // Parse and evaluation errors are logged and reported, then turned into null, so a
            // corrupt entry reads the same as no entry.
            return ConfigPayload.fromJson(new JSONObject(stored), context);
        } catch (JSONException | EvaluationException e) {
            Logger.logTaggedWarningThrowable(TAG, e.getMessage(), e);
            context.getErrorReporter().report(EventPriority.ERROR, e);
            return null;
        }
    }
}

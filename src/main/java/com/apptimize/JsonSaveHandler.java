/*
 * Serializes the DataSyncManager's current experiment results to JSON when the cache entry is
 * saved. It reuses JsonLoadHandler's entry name so the saved value is found again on load.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a DataSyncManager's experiment results.
 */
class JsonSaveHandler implements CacheEntryHandler<JSONObject> {
    private final DataSyncManager manager;

    JsonSaveHandler(DataSyncManager manager, AppConfig context) {
        this.manager = manager;
    }

    @Override
    public String getName() {
        return JsonLoadHandler.NAME;
    }

    @Override
    public JSONObject save() throws JSONException {
        // A JSONException from toJson propagates to the caller.
        return manager.getState().toJson();
    }
}

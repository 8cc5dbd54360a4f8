/*
 * Connects an ExposureTracker's ExposureState to the cache under the name "exposures": save
 * serialises the state to JSON, and load replaces its contents from JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and stores an ExposureTracker's participation and enrollment times.
 */
class ExposureCacheEntry implements CacheEntryHandler<JSONObject> {
    private final ExposureTracker tracker;

    ExposureCacheEntry(ExposureTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getName() {
        return "exposures";
    }

    @Override
    public void load(JSONObject value) {
        try {
            // A malformed or incomplete entry is logged instead of thrown, so the tracker keeps
            // whatever load had already filled in.
            tracker.exposures.load(value);
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(ExposureTracker.TAG, getName(), e);
        }
    }

    @Override
    public JSONObject save() throws JSONException {
        return tracker.exposures.toJson();
    }
}

/*
 * Pairs a timestamp with a JSON payload and writes both into a single object for storage.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One timestamped JSON record of the EventDatabase record table; the JSON carries its own timestamp.
final class StoredRecord {
    static final String TIMESTAMP_KEY = "timestamp";

    final long timestamp;
    private final JSONObject payload;

    StoredRecord(long timestamp, JSONObject payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }

    /**
     * Copies the payload through its string form, so putting the timestamp leaves the held object
     * unchanged; a timestamp key already in the payload is overwritten.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject(payload.toString()).put(TIMESTAMP_KEY, timestamp);
    }

    /**
     * Throws JSONException when the key is missing or its value is not a number.
     */
    static long timestampOf(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP_KEY);
    }
}

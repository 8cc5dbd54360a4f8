/*
 * Record-level view of a store: bulk insert, read, count and delete of JSON records, plus the
 * newest one alone.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// Access to the timestamped JSON records of a store (see StoreFactory.createAccess()).
interface StoreAccess {
    void insert(List<StoredRecord> records);

    List<JSONObject> readAll();

    int count();

    // The most recent record, or null when there is none.
    JSONObject readLatest();

    void delete(List<JSONObject> records);
}

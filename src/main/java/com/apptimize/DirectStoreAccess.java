/*
 * Implements StoreAccess by opening the writable database on every call and passing it to the
 * matching EventDatabase method. Every RuntimeException is logged under the database's tag and
 * turned into a neutral result: an empty list for readAll, zero for count, null for readLatest,
 * and nothing for insert and delete. Callers therefore cannot tell a failure from an empty table.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Record-table access that works on the database directly on the calling thread.
class DirectStoreAccess implements StoreAccess {
    final EventDatabase database;

    DirectStoreAccess(EventDatabase database) {
        this.database = database;
    }

    @Override
    public void insert(List<StoredRecord> records) {
        try {
            database.insertRecords(database.openWritable(), records);
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Insert failed", e);
        }
    }

    @Override
    public List<JSONObject> readAll() {
        try {
            return database.readAll(database.openWritable());
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Read failed", e);
            return new ArrayList<JSONObject>();
        }
    }

    @Override
    public int count() {
        try {
            return database.countRecords(database.openWritable());
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Count failed", e);
            return 0;
        }
    }

    @Override
    public JSONObject readLatest() {
        try {
            // readLatest reads through readConfig, not through the record reader that readAll
            // uses.
            return database.readConfig(database.openWritable());
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Read failed", e);
            return null;
        }
    }

    @Override
    public void delete(List<JSONObject> records) {
        try {
            database.deleteRecords(database.openWritable(), records);
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Delete failed", e);
        }
    }
}

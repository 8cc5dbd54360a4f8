/*
 * Key/value reads, writes and removals on an EventDatabase, each opening the writable database and
 * running right away on the calling thread. Failures are logged and swallowed rather than thrown.
 * replace is static and shared, so any caller holding an SQLiteDatabase can swap a pair
 * atomically.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

// Key/value session on a database that already exists: every call goes straight to SQLite.
class ImmediateStore implements StoreReader {
    final EventDatabase database;

    ImmediateStore(EventDatabase database) {
        this.database = database;
    }

    @Override
    public String read(String key) {
        try {
            // On any runtime failure the error is logged and null comes back.
            return database.queryString(database.openWritable(), key);
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Read failed: " + key, e);
            return null;
        }
    }

    @Override
    public void write(String key, String value) {
        try {
            // Goes through the same transactional replace as other callers, so a failed insert
            // leaves the previous value in place.
            replace(database, database.openWritable(), key, value);
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Write failed: " + key, e);
        }
    }

    @Override
    public void remove(String key) {
        try {
            // The same statement that replace runs as its delete step, here used alone.
            database.execWithArg(database.openWritable(), key);
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Remove failed: " + key, e);
        }
    }

    // Drops the old pair and inserts the new one in one transaction.
    static void replace(EventDatabase database, SQLiteDatabase db, String key, String value) {
        // If insertPair throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the delete, so the old pair survives. Without the transaction, a failure would leave the
        // key with no value at all.
        db.beginTransaction();
        try {
            database.execWithArg(db, key);
            database.insertPair(db, key, value);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

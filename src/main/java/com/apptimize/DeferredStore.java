/*
 * Wraps an ImmediateStore over the same database and decides per call whether to use it now or
 * hand the work to the database executor.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

// Key/value session used while the database is still being created: nothing is stored yet,
// so reads find nothing until creation finishes, and writes run on the database executor.
class DeferredStore implements StoreReader {
    final EventDatabase database;
    private final ImmediateStore direct;

    DeferredStore(EventDatabase database) {
        this.database = database;
        this.direct = new ImmediateStore(database);
    }

    @Override
    public String read(String key) {
        // Until the database exists, every key reads as missing and null is returned without
        // opening the database.
        if (!database.databaseExists()) {
            return null;
        }
        return direct.read(key);
    }

    @Override
    public void write(final String key, final String value) {
        // write and remove return at once, and the ImmediateStore call runs later on the
        // database's executor. A read straight after one of them may not see the change yet.
        executor().execute(new Runnable() {
            @Override
            public void run() {
                direct.write(key, value);
            }
        });
    }

    @Override
    public void remove(final String key) {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                direct.remove(key);
            }
        });
    }

    private ThreadPoolExecutor executor() {
        return database.executor();
    }
}

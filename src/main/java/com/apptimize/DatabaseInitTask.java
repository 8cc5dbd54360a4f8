/*
 * Opens the event database for writing when run. A RuntimeException from that is logged under the
 * database's tag instead of escaping the task.
 */
package com.apptimize;

// Creates the database off the calling thread.
class DatabaseInitTask extends BaseTask {
    private final EventDatabase database;

    DatabaseInitTask(EventDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        try {
            database.openWritable();
        } catch (RuntimeException e) {
            Logger.logTaggedErrorThrowable(EventDatabase.tag, "Could not create database", e);
        }
    }
}

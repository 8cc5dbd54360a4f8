/*
 * Keeps one SQLite helper per DatabaseType and uses it to store records as JSON text keyed by
 * timestamp. Records can be inserted, read back, counted and deleted by timestamp, and the same
 * helper also handles key/value pairs, a single-argument statement and a single-string query.
 * `createSession` checks whether the database exists yet. If it does not, it submits one
 * `DatabaseInitTask` to the shared executor and returns a `DeferredStore`; otherwise it returns an
 * `ImmediateStore`. The `created` and `initScheduled` flags coordinate that choice with
 * `openWritable`, which runs table creation on the first open.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper implements StoreFactory {

    /**
     * Used as the log tag for every message this class writes.
     */
    final static String tag = EventDatabase.class.getSimpleName();

    private Context context;
    /**
     * Set to true at most once, by the compareAndSet in `scheduleInit`, so only one init task is
     * submitted; while it is set and `created` is not, `databaseExists` reports false.
     */
    private AtomicBoolean initScheduled = new AtomicBoolean(false);
    /**
     * Becomes true in `openWritable` after `onCreate` has run on the opened database; from then on
     * `databaseExists` returns true without checking the file and `scheduleInit` does nothing.
     */
    private AtomicBoolean created = new AtomicBoolean(false);
    private final ThreadPoolExecutor executor;


    private final String databaseName;

    /**
     * Registry read and written only inside the synchronized `getInstance`, so each DatabaseType
     * maps to exactly one helper.
     */
    private static Map<DatabaseType, StoreFactory> instances = new HashMap<DatabaseType, StoreFactory>();

    /**
     * Every SQL statement, table or column name and log text in the class is looked up here by
     * index.
     */
    private final static String[] strings;

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    static {
        String[] encoded = new String[] {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    /**
     * Each char is XORed with one of five keys picked by its index mod 5, so the keys repeat every
     * five chars; for example, index 7 gives 7 % 5 = 2 and so key 127. An empty input comes back
     * empty.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * The first call for a type builds the helper with that call's context and executor; later
     * calls return the same object and ignore their own arguments.
     */
    public static synchronized StoreFactory getInstance(Context context, DatabaseType type, ThreadPoolExecutor executor) {
        if (!instances.containsKey(type)) {
            EventDatabase instance = new EventDatabase(context, type, executor);
            instances.put(type, instance);
        }

        return instances.get(type);
    }

    public EventDatabase(Context context, DatabaseType type, ThreadPoolExecutor executor) {
        // Version 6 is passed to SQLiteOpenHelper, which calls `onUpgrade` when the stored version
        // is lower; a null name gives an in-memory database.
        super(context, databaseNameFor(type), null, 6);
        this.databaseName = databaseNameFor(type);
        this.context = context;
        this.executor = executor;
    }

    /**
     * ALTERNATE takes entry 29 and every other type takes entry 30; an empty entry becomes a null
     * name.
     */
    private static String databaseNameFor(DatabaseType type) {
        if (type == DatabaseType.ALTERNATE) {
            return strings[29].length() == 0 ? null : strings[29];
        }

        return strings[30].length() == 0 ? null : strings[30];
    }

    @Override
    public void reset() {
        // Runs on the calling thread: two statements are executed and then `onCreate` rebuilds the
        // schema on the same handle.
        SQLiteDatabase database = getWritableDatabase();

        Logger.logWarning(tag, strings[17] + databaseName);

        database.execSQL(strings[16]);
        database.execSQL(strings[15]);

        onCreate(database);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Entries 0 and 1 run in that order, and an empty entry is skipped rather than passed to
        // execSQL.
        for (String statement : new String[]{strings[0], strings[1]}) {
            if (statement.length() != 0) {
                db.execSQL(statement);
            }
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These five statements run in this order on every upgrade, whatever the versions are.
        String[] drops = new String[]{
                strings[23],
                strings[26],
                strings[25],
                strings[24],
                strings[27]
        };

        for (String statement : drops) {
            db.execSQL(statement);
        }

        // Entry 28 runs only when coming from before version 5: an upgrade from 4 to 6 runs it,
        // while one from 5 to 6 does not.
        if(oldVersion < 5) {
            db.execSQL(strings[28]);
        }

        onCreate(db);
    }

    ////////////////////////////////////////////////////////////////////////////
    // SQL Functions
    ////////////////////////////////////////////////////////////////////////////


    private void insertRecord(SQLiteDatabase database, StoredRecord record) throws JSONException {
        // A null record throws instead of being logged; a JSONException from `toJson` propagates
        // to `insertRecords`, while a failed insert (-1) is only logged.
        if (record == null) { throw new NullPointerException(); }

        ContentValues values = new ContentValues();

        values.put(strings[38], record.timestamp);
        values.put(strings[37], record.toJson().toString());

        long ret = database.insert(strings[40], null, values);

        if (ret == -1) {
            Logger.logTaggedError(tag, strings[39]);
        }
    }

    void insertRecords(SQLiteDatabase database,
                               List<StoredRecord> records) {
        // The flag is read once; when it is true the loop ends after the first record. `readAll`
        // and `deleteRecords` apply the same rule.
        boolean stopLoops = Apptimize.stopLoops;
        if (records == null) {
            Logger.logWarning(tag, strings[12]);
            return;
        }
        if (records.isEmpty()) {
            Logger.logWarning(tag, strings[11]);
            return;
        }

        // A record that fails to serialize is logged, and the remaining records are still
        // inserted.
        for (StoredRecord record : records) {
            try {
                insertRecord(database, record);
            } catch (JSONException e) {
                Logger.logTaggedErrorThrowable(tag, strings[10], e);
            }
            if (stopLoops) {
                break;
            }
        }
    }

    /**
     * Parses column 0 of each row from the entry 20 query. A row with bad JSON is logged and
     * skipped, and any other exception ends the read, so the rows parsed so far are returned. The
     * cursor is closed in every case.
     */
    List<JSONObject> readAll(SQLiteDatabase database) {
        boolean stopLoops = Apptimize.stopLoops;
        List<JSONObject> result = new ArrayList<JSONObject>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(strings[20], new String[0]);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                try {
                    JSONObject config = new JSONObject(cursor.getString(0));

                    result.add(config);

                } catch (JSONException e) {
                    Logger.logTaggedErrorThrowable(tag, strings[19], e);

                }
                cursor.moveToNext();
                if (stopLoops) {
                    break;
                }
            }

        } catch (Exception e) {
            Logger.logTaggedErrorThrowable(tag, strings[18], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }


    /**
     * Returns column 0 of the first row, or 0 when the query gives no row or throws.
     */
    final int countRecords(SQLiteDatabase database) {
        int rows = 0;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(strings[22], new String[0]);
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                rows = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.logTaggedErrorThrowable(tag, strings[21], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rows;
    }

    /**
     * Only the first row is used. Its column 1 is parsed as JSON, and its column 0 is compared
     * with the timestamp inside that JSON; a mismatch is logged but the config is still returned.
     * Returns null when there is no row or on any error.
     */
    final JSONObject readConfig(SQLiteDatabase database) {

        JSONObject result = null;

        Cursor cursor = null;

        try {

            cursor = database.rawQuery(strings[33], new String[0]);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                JSONObject config = new JSONObject(cursor.getString(1));

                if (StoredRecord.timestampOf(config) != cursor.getLong(0)) {
                    Logger.logTaggedError(tag, strings[32]);
                }

                result = config;
            }
        } catch (JSONException e) {
            Logger.logTaggedErrorThrowable(tag, strings[34], e);
        } catch (Exception e) {
            Logger.logTaggedErrorThrowable(tag, strings[31], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Joins the records' timestamps with the entry 5 separator; for stamps 10 and 20 that gives
     * 10, the separator, then 20. A record whose timestamp cannot be read is left out, so fewer
     * rows are deleted. A null list throws at `size()`.
     */
    void deleteRecords(SQLiteDatabase database, List<JSONObject> records) {
        boolean stopLoops = Apptimize.stopLoops;
        StringBuilder stamps = new StringBuilder();

        for (int i = 0; i != records.size(); i++) {
            try {
                long stamp = StoredRecord.timestampOf(records.get(i));
                if (stamps.length() != 0) {
                    stamps.append(strings[5]);
                }
                stamps.append(stamp);
            } catch (JSONException e) {
                Logger.logTaggedErrorThrowable(tag, strings[4], e);
            }
            if (stopLoops) {
                break;
            }
        }

        // The joined stamps are appended directly to the entry 9 clause, with no bind arguments.
        int rows = database.delete(strings[7], strings[9] + stamps.toString()
                + "", new String[0]);
        // A mismatch between requested and deleted counts is only logged at info level; nothing is
        // retried or thrown.
        if (rows != records.size()) {
            Logger.logInfo(tag, strings[8] + records.size() + strings[6]
                    + rows);
        }
    }

    /**
     * A null key or value throws; a failed insert is only logged.
     */
    void insertPair(SQLiteDatabase database, String key, String value) {
        if (key == null) {
            throw new NullPointerException();
        }

        if (value == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();

        values.put("", key);
        values.put("", value);

        long ret = database.insert(strings[36], null, values);

        if (ret == -1) {
            Logger.logTaggedError(tag, strings[35]);
        }
    }

    void execWithArg(SQLiteDatabase database, String arg) {
        if (arg == null) {
            throw new NullPointerException();
        }

        // `arg` is bound as the statement's only parameter rather than concatenated.
        database.execSQL(strings[13], new Object[] { arg });
    }


    /**
     * Returns column 0 of the first matching row, or null when no row matches or the query throws;
     * `arg` is added to the error log.
     */
    String queryString(SQLiteDatabase database, String arg) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(strings[3],
                    new String[] { arg });

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.logTaggedErrorThrowable(tag, strings[2] + arg, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }



    ////////////////////////////////////////////////////////////////////////////
    // Database lifecycle
    ////////////////////////////////////////////////////////////////////////////
    synchronized boolean databaseExists() {
        // Checks run in this order: created wins, then a pending init forces false even if the
        // file already exists, then the file check, which is false for a null name.
        if (created.get()) {
            return true;
        }

        if (initScheduled.get()) {
            return false;
        }

        return databaseName != null && context.getDatabasePath(databaseName).exists();
    }


    /**
     * The compareAndSet means concurrent callers submit at most one init task.
     */
    private void scheduleInit() {
        if (created.get() || !initScheduled.compareAndSet(false, true)) {
            return;
        }

        Logger.logError(tag, strings[14] + databaseName);
        executor.submit(new DatabaseInitTask(this));
    }

    final ThreadPoolExecutor executor() {
        return executor;
    }

    /**
     * The created flag is set only after `onCreate` succeeds, so if it throws, the next call runs
     * it again.
     */
    final SQLiteDatabase openWritable() {
        SQLiteDatabase database = getWritableDatabase();

        if (!created.get()) {
            onCreate(database);
            created.set(true);
        }

        return database;
    }

    /* (non-Javadoc)
     * @see com.apptimize.StoreFactory#createSession()
     */
    @Override
    public synchronized StoreReader createSession() {
        // This method and `databaseExists` both lock this instance, so the existence check and the
        // scheduling happen as one step.
        if (!databaseExists()) {
            scheduleInit();
            return new DeferredStore(this);
        }
        return new ImmediateStore(this);
    }

    /* (non-Javadoc)
     * @see com.apptimize.StoreFactory#createAccess()
     */
    @Override
    public StoreAccess createAccess() {
        // Builds a new accessor on each call, with no existence check and no scheduling.
        return new DirectStoreAccess(this);
    }

}

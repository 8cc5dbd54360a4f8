/*
 * Builds JSON records for sessions, enrollments, test runs and tracked events, stamps each with
 * kind, time and the current customer user id, and appends them as serialized strings to the
 * owner's EntryStore until an upload removes them. All record writers synchronize on this log, so
 * the pre-session counter, the rule list and the allowed-type filter change under one lock. Before
 * each add the store is trimmed from the front to stay within MAX_PENDING, and after shutdown
 * nothing new is added. Records leave the store only through onEventsSent on a 2xx response, or
 * through the type filter.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pending event records (sessions, enrollments, test runs, tracked events) awaiting upload, kept in an EntryStore. */
class EventLog {
    static final String TAG = "EventLog";
    /**
     * Cap on stored records; reaching it makes each add drop enough entries to stay at this size.
     */
    static final int MAX_PENDING = 1000;

    private final EntryStore pending;
    private final List<ExperimentRule> rules = new ArrayList<>();
    /**
     * Null means no filter: every event type is kept.
     */
    private Set<TrackedEvent> allowedEventTypes;
    private String customerUserId;
    /**
     * Counts events seen before a session began; reported in the next session record and then
     * reset.
     */
    private int eventsBeforeSession;
    private boolean stopped;

    EventLog(String customerUserId, EntryStoreOwner owner) {
        this.customerUserId = customerUserId;
        // Records live in the owner's store, not in this object.
        this.pending = owner.store;
    }

    synchronized void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    /** Drops pending events whose type is no longer allowed; later events of those types are not kept. */
    synchronized void setAllowedEventTypes(Set<TrackedEvent> types) {
        this.allowedEventTypes = types;
        if (types == null) {
            return;
        }
        List<JSONObject> dropped = new ArrayList<>();
        for (JSONObject record : pending.getEntries()) {
            // Records with no known event type (sessions, enrollments, runs) give null and are
            // never dropped here.
            TrackedEvent type = typeOf(record);
            if (type != null && !types.contains(type)) {
                dropped.add(record);
            }
        }
        if (!dropped.isEmpty()) {
            // Collected first and removed in one call after the scan rather than during it.
            pending.remove(dropped);
        }
    }

    synchronized void onEventBeforeSession() {
        eventsBeforeSession++;
    }

    synchronized void beginSession(long version, Set<Long> enrolledTestIds, List<TestDescriptor> tests) {
        JSONObject record = record("session");
        try {
            record.put("metadataVersion", version).put("eventsBeforeSession", eventsBeforeSession);
            putTests(record, enrolledTestIds, tests);
            record.put("rules", ExperimentRule.serialize(rules));
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Session record failed", e);
        }
        // Reset even when building the record failed, so the count always restarts with each
        // session.
        eventsBeforeSession = 0;
        add(record);
    }

    synchronized void recordEnrollments(Set<Long> enrolledTestIds, List<TestDescriptor> tests) {
        JSONObject record = record("enrollments");
        try {
            putTests(record, enrolledTestIds, tests);
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Enrollment record failed", e);
        }
        add(record);
    }

    synchronized void recordTestRun(TestDescriptor test) {
        JSONObject record = record("run");
        try {
            record.put("test", test.toJson());
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Run record failed", e);
        }
        add(record);
    }

    synchronized void addRules(List<ExperimentRule> added) {
        rules.addAll(added);
    }

    synchronized void removeRules(List<ExperimentRule> removed) {
        rules.removeAll(removed);
    }

    void track(String name, Map<String, Object> params) {
        track(name, TrackedEvent.CUSTOM, params);
    }

    synchronized void track(String name, TrackedEvent type, Map<String, Object> params) {
        // Filtered types are rejected before any record is built.
        if (allowedEventTypes != null && !allowedEventTypes.contains(type)) {
            return;
        }
        JSONObject record = record("event");
        try {
            record.put("name", name).put("eventType", type.getKey());
            if (params != null) {
                record.put("params", JsonUtils.toJsonObject(params));
            }
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Event record failed", e);
        }
        add(record);
    }

    synchronized boolean hasPendingEvents() {
        return !pending.getEntries().isEmpty();
    }

    synchronized List<JSONObject> getPendingEvents() {
        return pending.getEntries();
    }

    /** Waits until every record queued before this call is among the pending ones. */
    void awaitQueued() {
        pending.awaitQueued();
    }

    /** Removes the uploaded records once the results server accepted them. */
    synchronized void onEventsSent(Collection<JSONObject> sent, HttpURLConnection response) {
        try {
            int code = response.getResponseCode();
            // Any status outside 200 to 299, or an unreadable response, keeps the records pending
            // for a later upload.
            if (code < 200 || code >= 300) {
                Logger.logWarning(TAG, "Events not accepted: HTTP " + code);
                return;
            }
        } catch (IOException e) {
            Logger.logWarningThrowable(TAG, "Upload response unreadable", e);
            return;
        }
        // Copied into a list because the store's remove takes a List.
        pending.remove(new ArrayList<>(sent));
    }

    synchronized void shutdown() {
        // Only blocks further adds; records already stored stay pending.
        stopped = true;
    }

    private JSONObject record(String kind) {
        JSONObject record = new JSONObject();
        try {
            // Time is the wall-clock millis at record creation; PendingRecord.build reads it back
            // as the stored record's time.
            record.put("kind", kind).put("time", System.currentTimeMillis());
            if (customerUserId != null) {
                record.put("customerUserId", customerUserId);
            }
        } catch (JSONException e) {
            Logger.logErrorThrowable(TAG, "Record failed", e);
        }
        return record;
    }

    private void add(JSONObject record) {
        // After shutdown, records are still built but are silently discarded.
        if (stopped) {
            return;
        }
        List<JSONObject> all = pending.getEntries();
        if (all.size() >= MAX_PENDING) {
            // Example: with 1000 entries, subList(0, 1) removes the first one, leaving 999 before
            // the add brings it back to 1000; with 1005 it removes six.
            pending.remove(new ArrayList<>(all.subList(0, all.size() - MAX_PENDING + 1)));
        }
        // Stored as a JSON string so the entry can cross processes; NO_FLUSH is the flush policy,
        // whose onStored does nothing.
        pending.add(new PendingRecord(record.toString()), PendingRecord.NO_FLUSH);
    }

    private static void putTests(JSONObject record, Set<Long> enrolledTestIds, List<TestDescriptor> tests) throws JSONException {
        // Ids go in as a plain array; each test is expanded through its toJson.
        record.put("enrolledTestIds", new JSONArray(enrolledTestIds));
        JSONArray array = new JSONArray();
        for (TestDescriptor test : tests) {
            array.put(test.toJson());
        }
        record.put("tests", array);
    }

    private static TrackedEvent typeOf(JSONObject record) {
        // A missing eventType gives a null key, which equals no type's key, so the method returns
        // null.
        String key = record.optString("eventType", null);
        for (TrackedEvent type : TrackedEvent.values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    // One pending record as an entry: serializable, so another process can send it to the service process.
    static final class PendingRecord implements EntryBuilder, StoreFlushing {
        /**
         * Shared policy instance with no JSON; in this code it is only used for its flush
         * behaviour.
         */
        static final PendingRecord NO_FLUSH = new PendingRecord(null);
        private final String json;

        PendingRecord(String json) {
            this.json = json;
        }

        @Override
        public StoredRecord build() throws JSONException {
            // Parses the stored string again and takes its time field as the entry's time; a
            // record without time throws JSONException.
            JSONObject record = new JSONObject(json);
            return new StoredRecord(record.getLong("time"), record);
        }

        // Records are flushed by the upload schedule, not by their number.
        @Override
        public void onStored(int pendingCount) {
        }
    }
}

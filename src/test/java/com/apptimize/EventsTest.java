/*
 * Robolectric tests that run the SDK against a ServerStandIn and check event tracking, per-variant
 * metrics, result uploads and the event database. start() serves a metadata document, sets the SDK
 * up and waits for the experiments-processed callback. Helpers read the pending event log and the
 * goals of test 7 through DataStore and reflection. Logging and uploading finish on other threads,
 * so most checks poll with SdkTestSupport.waitFor. tearDown resets the SDK and closes the server
 * after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServerStandIn;

/** Event and metric tracking, the upload of results, and the SQLite event storage. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private ServerStandIn server;
    /**
     * Filled from SDK threads by the processed callback, hence a copy-on-write list.
     */
    private final List<String> processed = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        if (server != null) {
            server.close();
        }
    }

    /** Sets the SDK up with one test (7, variant 71) every user is in; returns once the experiments were processed. */
    private DataStore start(JSONObject doc) throws Exception {
        // The document is served under key1, the key that setup is then given.
        server.putMetadata("key1", doc.toString());
        // The listener is added before setup, so the first processing is not missed.
        Apptimize.addOnExperimentsProcessedListener(() -> processed.add("processed"));
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // Returns only after processing, so the assignment for test 7 exists when goals() reads
        // it.
        SdkTestSupport.waitFor(() -> !processed.isEmpty());
        return store;
    }

    private JSONObject doc() throws Exception {
        // The server is started lazily so doc() can be called before start(). Later calls reuse
        // the running server.
        if (server == null) {
            server = SdkTestSupport.startStandIn();
        }
        return SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.<String, Object>emptyMap());
    }

    private static DataSyncManager metrics(DataStore store) throws Exception {
        // The metrics recorder is a private field, so it is read by reflection.
        Field f = DataStore.class.getDeclaredField("metricsRecorder");
        f.setAccessible(true);
        return (DataSyncManager) f.get(store);
    }

    /** The goals recorded for the variant of test 7. */
    private static JSONObject goals(DataStore store) throws Exception {
        // Serializes test 7's assignment. Throws JSONException when that JSON has no goals object.
        return metrics(store).getState().getExperiments().get(7L).assignment.toJson().getJSONObject("goals");
    }

    /** Names of the pending event records (kind "event") in the order kept. */
    private static List<String> pendingNames(DataStore store) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject record : store.eventLogger.getPendingEvents()) {
            // Only records of kind event are kept, so session and other records are skipped.
            if ("event".equals(record.optString("kind"))) {
                names.add(record.getString("name"));
            }
        }
        return names;
    }

    private static JSONObject record(DataStore store, String kind) {
        for (JSONObject record : store.eventLogger.getPendingEvents()) {
            // Returns the first record of the kind in log order, or null.
            if (kind.equals(record.optString("kind"))) {
                return record;
            }
        }
        return null;
    }

    // Job 1: an event tracked through the facade counts for the enrolled variant and enters the pending event log.
    @Test
    public void trackedEventIsRecordedForTheVariantAndLogged() throws Exception {
        DataStore store = start(doc());
        Apptimize.track("goal");
        // The count is checked at once, while the log entry arrives asynchronously and is waited
        // for.
        assertEquals(1, goals(store).getJSONObject("goal").getInt("count"));
        SdkTestSupport.waitFor(() -> pendingNamesQuietly(store).contains("goal"));
    }

    // Job 2: sendResults posts the pending events to the results server; the sent events leave the log and the
    // metrics payload is marked sent.
    @Test
    public void sendResultsUploadsAndMarksSent() throws Exception {
        DataStore store = start(doc());
        int before = server.uploads.size();
        // the store is busy, as it is right after a start: the event is still queued when sendResults is called
        ReflectionHelpers.<EntryStore>getField(store.eventLogger, "pending").owner.executor.execute(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Apptimize.track("goal");
        // The metrics version is read before sending. After a successful upload, the last sent
        // version must equal it.
        long version = metrics(store).getState().getVersion();
        Apptimize.sendResults();
        // Waits for an upload beyond those already counted in before.
        SdkTestSupport.waitFor(() -> server.uploads.size() > before);
        // the event tracked right before sendResults is in that very upload
        assertTrue(server.uploads.get(before).contains("\"name\":\"goal\""));
        // Sent events leave the pending log.
        SdkTestSupport.waitFor(() -> !pendingNamesQuietly(store).contains("goal"));
        assertEquals(version, metrics(store).getLastVersion());
        JSONObject body = new JSONObject(server.uploads.get(before));
        // The upload body is JSON and carries the app key.
        assertEquals("key1", body.getString("appKey"));
    }

    // Job 3: the SDK's SQLite store (EventDatabase, the StoreFactory setup hands out) opens, although its SQL is hidden.
    @Test
    public void eventDatabaseOpens() throws Exception {
        start(doc());
        // Obtains the shared database instance, and the test only waits until its database exists.
        final EventDatabase db = (EventDatabase) EventDatabase.getInstance(null, DatabaseType.DEFAULT, null);
        SdkTestSupport.waitFor(db::databaseExists);
    }

    // Per-variant counting: a value is summed and counted, an increment adds without counting, a conversion counts once,
    // events with properties record no metric; only enrolled variants get them (none before the first session).
    @Test
    public void metricsArePerVariantCountsAndIncrements() throws Exception {
        server = SdkTestSupport.startStandIn();
        Apptimize.addOnExperimentsProcessedListener(() -> processed.add("processed"));
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        Apptimize.track("early");
        // Before any metadata has been processed there is no enrollment, so the early event adds
        // no metric.
        assertTrue(metrics(store).getState().getExperiments().isEmpty());

        // Serving the document and requesting a sync enrolls the user in test 7.
        server.putMetadata("key1", doc().toString());
        SessionController.getInstance().requestSync();
        SdkTestSupport.waitFor(() -> !processed.isEmpty());
        Apptimize.track("goal");
        Apptimize.track("goal");
        Apptimize.track("rev", 2.5);
        Apptimize.incrementMetric("rev", 1);
        Apptimize.incrementMetric("level", 3);
        Apptimize.trackConversion("conv");
        Apptimize.track("props", Collections.<String, Object>singletonMap("k", "v"));

        // Two plain tracks of goal give count 2 and value 2.0. rev tracked at 2.5 counts 1, and
        // the increment of 1 adds to the value only, giving 3.5. level is only incremented, so
        // count 0 and value 3.0. conv counts once. props, which has properties, and early, from
        // before enrollment, are absent.
        JSONObject goals = goals(store);
        assertEquals(2, goals.getJSONObject("goal").getInt("count"));
        assertEquals(2.0, goals.getJSONObject("goal").getDouble("value"), 0);
        assertEquals(3.5, goals.getJSONObject("rev").getDouble("value"), 0);
        assertEquals(1, goals.getJSONObject("rev").getInt("count"));
        assertEquals(0, goals.getJSONObject("level").getInt("count"));
        assertEquals(3.0, goals.getJSONObject("level").getDouble("value"), 0);
        assertEquals(1, goals.getJSONObject("conv").getInt("count"));
        assertFalse(goals.has("props"));
        assertFalse(goals.has("early"));
        // every event is logged: still pending, or already uploaded by the flush that the session start brings about
        SdkTestSupport.waitFor(() -> java.util.stream.Stream.of("early", "goal", "rev", "level", "conv", "props")
                .allMatch(name -> pendingNamesQuietly(store).contains(name) || uploadHasEvent(name)));
    }

    // Event types the session config doesn't allow are dropped: kept before the first session (and counted), dropped from
    // the log when the session starts, and neither logged nor counted afterwards; allowed types still are logged.
    @Test
    public void disallowedEventTypesAreDropped() throws Exception {
        server = SdkTestSupport.startStandIn();
        Apptimize.addOnExperimentsProcessedListener(() -> processed.add("processed"));
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // The same empty property map is used for each typed track.
        Map<String, Object> none = new HashMap<>();
        store.trackEventWithType("seen", TrackedEvent.VIEW, none);
        store.trackEventWithType("custom-early", TrackedEvent.CUSTOM, none);
        // Before any session both event types are logged.
        SdkTestSupport.waitFor(() -> pendingNamesQuietly(store).containsAll(java.util.Arrays.asList("seen", "custom-early")));

        // From the session on, only view events are allowed.
        server.putMetadata("key1", doc().put("allowedEventTypes", new JSONArray().put("view")).toString());
        SessionController.getInstance().requestSync();
        SdkTestSupport.waitFor(() -> !processed.isEmpty());
        // The session record appears after processing and counts the two events logged before it.
        SdkTestSupport.waitFor(() -> record(store, "session") != null);
        assertEquals(2, record(store, "session").getInt("eventsBeforeSession"));
        // The custom event has been removed from the log, and only the view event remains.
        assertEquals(Collections.singletonList("seen"), pendingNames(store));

        store.trackEventWithType("custom-late", TrackedEvent.CUSTOM, none);
        store.trackEventWithType("seen-late", TrackedEvent.VIEW, none);
        // seen-late is tracked after custom-late, so waiting for it lets the log catch up before
        // custom-late's absence is checked.
        SdkTestSupport.waitFor(() -> pendingNamesQuietly(store).contains("seen-late"));
        assertFalse(pendingNames(store).contains("custom-late"));
        // A dropped event records no goal either.
        assertFalse(goals(store).has("custom-late"));
    }

    // A failed upload (the results server unreachable) keeps the events and leaves the payload unsent; the next try,
    // once the metadata names a reachable results server, sends them.
    @Test
    public void failedUploadIsKeptForLater() throws Exception {
        int deadPort;
        // Opens and at once closes a socket on a free port, leaving a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Upload URLs point at the closed port, so uploads fail.
        DataStore store = start(doc().put("uploadUrls", new JSONArray().put("http://127.0.0.1:" + deadPort + "/results")));
        Apptimize.track("goal");
        SdkTestSupport.waitFor(() -> pendingNamesQuietly(store).contains("goal"));
        long sent = metrics(store).getLastVersion();
        // The assertions that follow expect the log and the last sent version to be unchanged
        // after the failed attempt.
        store.publishPendingResults();
        assertTrue(pendingNames(store).contains("goal"));
        assertEquals(sent, metrics(store).getLastVersion());
        // The failed upload does not change the goal count.
        assertEquals(1, goals(store).getJSONObject("goal").getInt("count"));

        // Cleared so the wait below sees the new processing and not the first one.
        processed.clear();
        // A second document marked version 2 that no longer lists the closed port.
        server.putMetadata("key1", doc().put("version", 2).toString());
        SessionController.getInstance().requestSync();
        SdkTestSupport.waitFor(() -> !processed.isEmpty());
        Apptimize.sendResults();
        // The kept event reaches the ServerStandIn.
        SdkTestSupport.waitFor(() -> uploadHasEvent("goal"));
        SdkTestSupport.waitFor(() -> !pendingNamesQuietly(store).contains("goal"));
    }

    /**
     * Wraps checked exceptions so the helper can be used inside waitFor lambdas.
     */
    private static List<String> pendingNamesQuietly(DataStore store) {
        try {
            return pendingNames(store);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches the serialized name field as a substring, including its closing quote. So "goal" is
     * found and "goals" does not match it.
     */
    private boolean uploadHasEvent(String name) {
        for (String body : server.uploads) {
            if (body.contains("\"name\":\"" + name + "\"")) {
                return true;
            }
        }
        return false;
    }
}

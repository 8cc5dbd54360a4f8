/*
 * Robolectric tests of how experiment assignments reach external analytics trackers.
 * setupAndRunTest serves a document whose trackers list names appAnalytics and sets the SDK up
 * with the given options. After processing, it adds extra ExternalTracker instances to the store's
 * handler list, then runs the exp test and waits for the run listener and the B block. Every
 * tracker call lands in the static calls list, which tearDown clears, so the assertions compare
 * the whole list as one string.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTrackersTest {
    /**
     * The list is static so AppAnalytics's static methods and Recorder instances can all write to
     * it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    private ServerStandIn server;

    /** An analytics SDK inside the app, in the shapes the reflective trackers look for. */
    public static class AppAnalytics {
        /**
         * This is a static client registry for the reflective shapes to find; the first test fills
         * it with one AppAnalytics instance.
         */
        static final Map<String, Map<String, Object>> clients = new HashMap<>();

        public static void track(String event, Map<String, String> props) { calls.add("static " + event + props); }

        public static void setProperty(String name, String[] values) { calls.add("static " + name + Arrays.toString(values)); }

        public void trackEvent(String event, Map<String, String> props) { calls.add("instance " + event + props); }

        /**
         * It returns itself, so a lookup that goes through session() lands back on the same
         * instance.
         */
        public Object session() { return this; }
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        calls.clear();
        if (server != null) server.close();
    }

    /** Sets up with the given options against metadata naming the tracker "appAnalytics"; trackers are added before the run. */
    private List<String> setupAndRunTest(ApptimizeOptions options, ExternalTracker... extra) throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        server = SdkTestSupport.startStandIn();
        // The variant's value for key exp is B, which selects the B block passed to runTest below.
        JSONObject doc = SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.<String, Object>singletonMap("exp", "B"));
        server.putMetadata("key1", doc.put("trackers", new JSONArray().put("appAnalytics")).toString());
        Apptimize.addOnExperimentsProcessedListener(() -> seen.add("processed"));
        Apptimize.setOnTestRunListener((info, first) -> seen.add("run " + info.getTestName() + " " + first));
        DataStore store = SdkTestSupport.setup(server, "key1", options);
        SdkTestSupport.waitFor(() -> seen.contains("processed"));
        // The extra trackers are added only after processing and before runTest, so they are
        // present when the run is reported.
        ReflectionHelpers.<List<ExternalTracker>>getField(store, "experimentHandlers").addAll(Arrays.asList(extra));
        Apptimize.runTest("exp", () -> seen.add("baseline"), Collections.<String, Runnable>singletonMap("B", () -> seen.add("B")));
        // YES is the first-run value as the run listener formats it into its entry.
        SdkTestSupport.waitFor(() -> seen.contains("run exp YES") && seen.contains("B"));
        return seen;
    }

    static class Recorder implements ExternalTracker {
        final String name;
        final boolean available;

        Recorder(String name, boolean available) {
            this.name = name;
            this.available = available;
        }

        public boolean isAvailable() { return available; }

        public String getName() { return name; }

        /**
         * Only the parameter values are recorded, prefixed by the tracker's name, so several
         * values under one key collapse into one.
         */
        public void trackEvent(String event, Map<String, String> params) { calls.add(name + " event " + params.values()); }

        public void trackMetrics(String event, String[] values) { calls.add(name + " metrics " + Arrays.toString(values)); }
    }

    @Test
    public void firstRunWithAutoPublishReportsTheAssignment() throws Exception {
        // This fills the registry for the reflective shapes, yet nothing from AppAnalytics appears
        // in calls below.
        AppAnalytics.clients.put("c", new HashMap<String, Object>(Collections.singletonMap("i", new AppAnalytics())));
        // only an available tracker the server names gets it; the SDK's own two find no class (their names read "")
        setupAndRunTest(new ApptimizeOptions().setAutoPublish(true),
                new Recorder("appAnalytics", true), new Recorder("appAnalytics", false), new Recorder("other", true));
        // the three parameter names are hidden (""), so test, variant and test+variant land on one key: "expB" is left;
        // the participated tests are test+variant
        assertEquals("[appAnalytics event [expB], appAnalytics metrics [expB]]", calls.toString());
    }

    @Test
    public void missingTrackerClassesAndNoAutoPublishStayQuiet() throws Exception {
        ExternalTracker[] own = { new ReflectiveEventTracker(), new ReflectiveEventBridge() };
        for (ExternalTracker t : own) {
            // Both built-in trackers report themselves unavailable, and calling them adds nothing
            // to calls.
            assertFalse(t.isAvailable());
            t.trackEvent("e", Collections.singletonMap("k", "v"));
            t.trackMetrics("e", new String[] { "v" });
        }
        setupAndRunTest(new ApptimizeOptions(), new Recorder("appAnalytics", true));
        // Without autoPublish, even an available tracker the server names receives nothing.
        assertEquals("[]", calls.toString());
    }
}

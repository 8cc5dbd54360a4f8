package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ServerStandIn server;

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        if (server != null) server.close();
    }

    // setup -> Initializer builds the SDK -> SessionStartTask -> metadata fetched from the stand-in -> processed listener.
    @Test
    public void setupFetchesTheMetadataAndReportsItsExperiment() throws Exception {
        server = SdkTestSupport.startStandIn();
        server.putMetadata("start-key", SdkTestSupport.metadata(server, 7, "exp", 71, "B",
                Collections.<String, Object>singletonMap("color", "red")).toString());
        final List<Map<String, ApptimizeTestInfo>> seen = new CopyOnWriteArrayList<>();
        // The listener is registered before setup so the first processing is not missed, and it
        // snapshots getTestInfo each time it fires.
        Apptimize.addOnExperimentsProcessedListener(() -> seen.add(Apptimize.getTestInfo()));

        SdkTestSupport.setup(server, "start-key", new ApptimizeOptions());
        // This checks the latest snapshot, not the first, since earlier calls need not contain the
        // test yet.
        SdkTestSupport.waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).containsKey("exp"));

        ApptimizeTestInfo info = seen.get(seen.size() - 1).get("exp");
        // These are the values passed to metadata above: test id 7, variant B, under app key
        // start-key.
        assertEquals(Long.valueOf(7), info.getTestId());
        assertEquals("B", info.getEnrolledVariantName());
        assertEquals("start-key", info.getAppKey());
        assertTrue(Apptimize.getMetadataState().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
    }

    // The facade's code-block test and feature flag read the variant's values (and fall back when a name has none).
    @Test
    public void codeBlockAndFeatureFlagFollowTheVariant() throws Exception {
        server = SdkTestSupport.startStandIn();
        Map<String, Object> values = new HashMap<>();
        values.put("checkout", "oneStep");
        // newMenu is a boolean and checkout a string, and only the boolean true reads as an active
        // flag.
        values.put("newMenu", true);
        server.putMetadata("start-key", SdkTestSupport.metadata(server, 8, "exp", 81, "B", values).toString());
        final List<String> runs = new CopyOnWriteArrayList<>();
        Apptimize.setOnExperimentRunListener((test, variant, first) -> runs.add(test + "/" + variant + "/" + first));
        SdkTestSupport.setup(server, "start-key", new ApptimizeOptions());
        SdkTestSupport.waitFor(() -> Apptimize.getTestInfo().containsKey("exp"));

        final List<String> ran = new ArrayList<>();
        Map<String, Runnable> blocks = new HashMap<>();
        blocks.put("oneStep", () -> ran.add("oneStep"));
        blocks.put("twoStep", () -> ran.add("twoStep"));
        // checkout's value, oneStep, selects the oneStep block. unknown has no value, so its
        // baseline runs, giving [oneStep, baseline].
        Apptimize.runTest("checkout", () -> ran.add("baseline"), blocks);
        Apptimize.runTest("unknown", () -> ran.add("baseline"), blocks);
        assertEquals(Arrays.asList("oneStep", "baseline"), ran);
        assertTrue(Apptimize.isFeatureFlagOn("newMenu"));
        // checkout holds a string, not true, so the flag reads as off.
        assertFalse(Apptimize.isFeatureFlagOn("checkout"));
        assertFalse(Apptimize.isFeatureFlagOn("unknownFlag"));
        SdkTestSupport.waitFor(() -> !runs.isEmpty());
        // The run listener is waited for because it arrives asynchronously. The entry reads test,
        // variant and its third argument, true here for this first run.
        assertEquals("exp/B/true", runs.get(0));
    }
}

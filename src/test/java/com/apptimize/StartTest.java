package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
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
        Apptimize.addOnExperimentsProcessedListener(() -> seen.add(Apptimize.getTestInfo()));

        SdkTestSupport.setup(server, "start-key", new ApptimizeOptions());
        SdkTestSupport.waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).containsKey("exp"));

        ApptimizeTestInfo info = seen.get(seen.size() - 1).get("exp");
        assertEquals(Long.valueOf(7), info.getTestId());
        assertEquals("B", info.getEnrolledVariantName());
        assertEquals("start-key", info.getAppKey());
        assertTrue(Apptimize.getMetadataState().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
    }
}

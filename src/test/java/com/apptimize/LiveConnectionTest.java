/*
 * Tests the SDK's live dashboard connection against DashboardStandIn. connect sets the SDK up with
 * applied metadata and a dashboard endpoint, brings an activity to the foreground and waits for
 * the first hello. The messages the SDK sends pile up in dashboard.received; await and count move
 * them into seen and match them with the predicates. The tests cover reconnecting after a drop,
 * after backgrounding and after disable, resets on bad input, the replies the SDK sends, and a
 * pending queue capped at ten.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DashboardStandIn;
import stubs.ServerStandIn;

// The live dashboard connection, run from setup against the dashboard stand-in. Every message type is a hidden
// string (""), so each message the stand-in sends takes handleMessage's first branch (refresh).
@RunWith(RobolectricTestRunner.class)
public class LiveConnectionTest {
    private static final Predicate<String> HELLO = m -> m.contains("\"hello\"");
    private static final Predicate<String> VARIABLES = m -> m.startsWith("{\"\":[");
    /**
     * Matches a one-key object wrapping a one-key object whose value is an integer.
     */
    private static final Predicate<String> TIMESTAMP = m -> m.matches("\\{\"\":\\{\"\":\\d+\\}\\}");
    private static final String STATUS = "{\"\":{\"\":\"\"}}";

    private ServerStandIn server;
    private DashboardStandIn dashboard;
    /**
     * Holds messages that were received but not yet matched; await removes each message it
     * matches, so no message is used twice.
     */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        if (server != null) {
            server.close();
        }
        if (dashboard != null) {
            dashboard.close();
        }
    }

    // The SDK set up with its metadata applied and the app in the foreground, connected to the stand-in.
    private ActivityController<Activity> connect() throws Exception {
        server = SdkTestSupport.startStandIn();
        server.putMetadata("key1", SdkTestSupport.metadata(server, 7, "exp", 71, "B",
                Collections.singletonMap("color", (Object) "red")).toString());
        dashboard = new DashboardStandIn(0, null, new ArrayList<String>());
        AtomicInteger processed = new AtomicInteger();
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        SdkTestSupport.setup(server, "key1", new ApptimizeOptions().setDashboardEndpoint("ws://127.0.0.1:" + dashboard.port() + "/"));
        SdkTestSupport.waitFor(() -> processed.get() > 0);
        // the drain of the pending queue that the state change posted runs now, with no connection yet
        Thread.sleep(200);
        SdkTestSupport.drain();
        // Setup alone never connects; only a foreground activity does.
        assertEquals("no connection before the app is in the foreground", 0, dashboard.connections());
        // setup drives the activity to resumed, which puts the app in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(HELLO);
        return activity;
    }

    // Waits for a message the SDK sent that matches, and takes it from the ones seen.
    private String await(Predicate<String> match) throws Exception {
        String[] hit = new String[1];
        SdkTestSupport.waitFor(() -> {
            // Each poll moves new messages into seen before matching them.
            dashboard.received.drainTo(seen);
            for (String m : seen) {
                if (match.test(m)) {
                    hit[0] = m;
                    seen.remove(m);
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    private int count(Predicate<String> match) {
        dashboard.received.drainTo(seen);
        int n = 0;
        for (String m : seen) {
            n += match.test(m) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void connectionFollowsForegroundReconnectsAndStops() throws Exception {
        ActivityController<Activity> activity = connect();
        // After a drop the SDK reconnects and says hello again, which makes two connections.
        dashboard.drop();
        await(HELLO);
        assertEquals(2, dashboard.connections());
        // Backgrounding closes the connection, and resuming opens a third.
        activity.pause().stop();
        SdkTestSupport.waitFor(() -> !dashboard.isConnected());
        activity.start().resume();
        await(HELLO);
        Apptimize.disable();
        SdkTestSupport.waitFor(() -> !dashboard.isConnected());
        // The pause leaves room for a reconnect attempt, and the count must stay at 3.
        Thread.sleep(1500);
        assertEquals("no reconnection once stopped", 3, dashboard.connections());
    }

    @Test
    public void messageReachesHandlerAndBadOneResets() throws Exception {
        connect();
        dashboard.send("{}");
        await(VARIABLES);
        // Each bad message resets the connection, which shows up as a new hello; three connections
        // in total result.
        dashboard.send("not json");
        await(HELLO);
        dashboard.send("{\"\":\"no such type\"}");
        await(HELLO);
        assertEquals(3, dashboard.connections());
    }

    @Test
    public void sdkSendsEventVariablesScreenShotAndStatus() throws Exception {
        connect();
        // The default is blue, while the served document sets red; both appear in the variables
        // reply.
        ApptimizeVar.createString("color", "blue");
        Apptimize.track("goal", 5.0);
        // The tracked value may serialize as 5 or 5.0.
        await(m -> m.matches("\\{\"\":\\{\"\":\\{\"\":5(\\.0)?\\}\\}\\}"));
        dashboard.send("{}");
        JSONObject variable = new JSONObject(await(VARIABLES)).getJSONArray("").getJSONObject(0);
        assertEquals("color", variable.getString("key"));
        assertEquals("red", variable.getString("value"));
        assertEquals("blue", variable.getString("defaultValue"));
        JSONObject shot = new JSONObject(await(m -> m.contains("\"image\""))).getJSONObject("");
        assertEquals(1, shot.getInt("index"));
        assertTrue(shot.getString("image").length() > 100);
        assertTrue(shot.getJSONArray("views").getJSONObject(0).length() > 0);
        // queued until the state changes, which each message's refresh branch brings about (the drain may run before
        // that message's timestamp is queued: the next message's drain sends it)
        dashboard.send("{}");
        await(STATUS::equals);
        await(TIMESTAMP);
    }

    @Test
    public void pendingQueueKeepsTheLastTenUntilTheStateChanges() throws Exception {
        connect();
        // the main looper stays idle meanwhile, so the drains the messages bring about wait
        for (int i = 0; i < 12; i++) {
            dashboard.send("{}");
            String m;
            do {
                m = dashboard.received.poll(5, TimeUnit.SECONDS);
                assertNotNull(m);
                seen.add(m);
            } while (!VARIABLES.test(m));
        }
        Thread.sleep(100);
        // No timestamp has arrived yet, because the main looper has not run the drains.
        assertEquals(0, count(TIMESTAMP));
        SdkTestSupport.waitFor(() -> count(TIMESTAMP) == 10);
        Thread.sleep(300);
        SdkTestSupport.drain();
        assertEquals(10, count(TIMESTAMP));
        // Only the last ten pending messages are sent; the status, queued first, is the one
        // dropped.
        assertFalse("the oldest (the status) was dropped", seen.contains(STATUS));
    }
}

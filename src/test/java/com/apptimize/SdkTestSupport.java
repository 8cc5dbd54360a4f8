package com.apptimize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.ServerStandIn;

/**
 * Shared test support: start the server stand-in, make a metadata document, set the SDK up against it,
 * wait for its async work, and reset its static state after each test.
 */
final class SdkTestSupport {
    private SdkTestSupport() {}

    /** The stand-in on a free loopback port, serving a fresh temp folder; close() it in @After. */
    static ServerStandIn startStandIn() throws Exception {
        return new ServerStandIn(0, Files.createTempDirectory("standin").toFile(), System.out);
    }

    /**
     * A metadata document with one test (one variant, every user in it) whose variant sets the given values;
     * results go to the stand-in. Put it with server.putMetadata(appKey, doc.toString()).
     */
    static JSONObject metadata(ServerStandIn server, long testId, String testName, long variantId, String variantName, Map<String, Object> values)
            throws JSONException {
        JSONArray children = new JSONArray();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Each map entry becomes one value child of the test node. With an empty map, the test
            // node gets an empty children array.
            children.put(new JSONObject().put("type", "value").put("key", e.getKey()).put("value", e.getValue()));
        }
        JSONObject test = new JSONObject().put("type", "test").put("testId", testId).put("testName", testName)
                .put("testType", "variable").put("variantId", variantId).put("variantName", variantName).put("phase", 1)
                .put("children", children);
        return new JSONObject().put("version", 1).put("uploadUrls", new JSONArray().put(server.url() + "/results")).put("nodes", new JSONArray().put(
                new JSONObject().put("type", "group").put("ranges", new JSONArray().put(new JSONArray().put(0).put(1000)))
                        .put("children", new JSONArray().put(test))));
    }

    /** Sets the SDK up with the app key against the stand-in (which should hold its metadata) and waits for it. */
    static DataStore setup(ServerStandIn server, String appKey, ApptimizeOptions options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is registered with the package manager before Apptimize.setup, so any bind
        // made during setup can find ApptimizeService.
        installService(app);
        Apptimize.setup(app, appKey, options.setServerUrl(server.url()));
        // dataStore is filled in asynchronously once initialization finishes. A non-null value is
        // the only sign of completion that this helper relies on.
        waitFor(() -> Apptimize.dataStore.get() != null);
        return Apptimize.dataStore.get();
    }

    /**
     * Robolectric reads no plain manifest: the services of src/main/AndroidManifest.xml go to its package manager,
     * and robolectric.bindRealServices makes bindService create ApptimizeService and bind to it for real.
     */
    static void installService(Application app) throws Exception {
        // This is set before any bind so that Robolectric creates and binds a real
        // ApptimizeService; reset clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(SdkTestSupport.class.getResourceAsStream("/main/AndroidManifest.xml")).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            ServiceInfo info = new ServiceInfo();
            // The name is taken exactly as written in the manifest, with no expansion of a leading
            // dot.
            info.name = ((Element) services.item(i)).getAttribute("android:name");
            info.packageName = app.getPackageName();
            info.applicationInfo = app.getApplicationInfo();
            info.processName = app.getApplicationInfo().processName;
            // One ServiceInfo is added per service element, all placed in the app's own process
            // name.
            shadowOf(app.getPackageManager()).addOrUpdateService(info);
        }
    }

    /** Runs the main looper's due work and polls until the condition holds; fails after 5 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 5000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time, so looper idling and the sleeps both count against it.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling comes first because work posted to the main looper, such as listeners and
            // service callbacks, only runs when the test idles it. Without this, a condition fed
            // from the main thread would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that already holds passes even
            // with millis of 0. A false one fails with "timed out waiting" on the first poll past
            // end.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The polls are 10 ms apart, so the 5000 ms default allows roughly 500 checks.
            Thread.sleep(10);
        }
    }

    /** Lets the SDK's serial queue finish what is queued, then runs the main looper's due work. */
    static void drain() throws Exception {
        // Because the queue is serial, an empty task completes only after everything queued before
        // it. get throws a TimeoutException after 5 seconds, and any main-looper work those tasks
        // posted is then run by the idle below.
        ThreadPools.serial.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Call in @After: stops the SDK and clears the static state a next setup would trip on. */
    static void reset() throws Exception {
        // The instance is read before disable. When no setup has created a ServiceManager it is
        // null, and the service wait is skipped.
        ServiceManager services = ServiceManager.getInstance();
        Apptimize.disable();
        if (services != null && services.isStarted()) {
            // the SDK's stop goes round the service process, which answers with a disable: let it arrive first
            Object client = ReflectionHelpers.getField(services, "engine");
            // Once the client's executor has no active task, everything handed to it has been
            // sent, including the stop.
            waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(client, "executor"), "active") == null);
            // Idling the messenger handler's looper delivers what was queued for the service side.
            // Idling the client scheduler's looper then runs what the client scheduled in reply.
            shadowOf(ReflectionHelpers.<android.os.Handler>getField(ReflectionHelpers.getField(services, "serviceMessenger"), "handler").getLooper()).idle();
            shadowOf(ReflectionHelpers.<LooperThread>getField(client, "scheduler").getLooper()).idle();
        }
        // The drain comes after the service wait, so tasks the disable enqueued finish before the
        // flags below are cleared.
        drain();
        // disabled and setupCalled are static. If they were left set, the next test's
        // Apptimize.setup would treat the SDK as already set up or switched off.
        ReflectionHelpers.setStaticField(Apptimize.class, "disabled", false);
        ReflectionHelpers.setStaticField(Apptimize.class, "setupCalled", false);
        Apptimize.runListener = null;
        Apptimize.testRunListener = null;
        Apptimize.enrollmentListener = null;
        Apptimize.processedListeners.clear();
        Apptimize.metadataListeners.clear();
        // EventDatabase keeps its instances in a static map. Clearing it makes the next setup
        // create fresh ones instead of reusing this test's.
        ReflectionHelpers.<Map<?, ?>>getStaticField(EventDatabase.class, "instances").clear();
        VariableRegistry.getRegistry().clear();
        // This is cleared last, after everything that could still bind has been stopped.
        System.clearProperty("robolectric.bindRealServices");
    }
}

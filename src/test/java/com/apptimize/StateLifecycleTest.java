/*
 * Robolectric tests of SDK state that outlives a run, of the refresh on returning from the
 * background, and of switching the SDK off. serve puts the one-test document under key1 with a
 * chosen version, and version reads the version of the store's current snapshot, so most tests
 * wait for a version number to see which document is in use. The lifecycle tests drive an Activity
 * through pause, stop, restart and resume, sleeping around the background delay. The last two
 * build an ActivityLifecycleTracker directly, optionally with a StateCache, and record its
 * callbacks in seen.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.ServerStandIn;

/** State across a restart, the app lifecycle, and turning the SDK off. */
@RunWith(RobolectricTestRunner.class)
public class StateLifecycleTest {
    private ServerStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The metadata listener and the standalone tracker's listener both write here; each test uses
     * only one of them.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        if (server != null) server.close();
    }

    private void serve(int version) throws Exception {
        JSONObject doc = SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.singletonMap("color", (Object) "red"));
        server.putMetadata("key1", doc.put("version", version).toString());
    }

    private static int version(DataStore store) {
        ConfigPayload p = store.getCurrentSnapshot();
        // -1 means there is no snapshot yet. No served version equals it, so waits keep polling.
        return p == null ? -1 : p.getConfig().getVersion();
    }

    private File storedDoc() {
        // This is the file the SDK keeps the document in under the app's files directory. The
        // tests read it and also write corrupt contents into it.
        return new File(app.getFilesDir(), "apptimize_metadata.json");
    }

    private void listen() {
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) { }
            // Only onApptimizeForegrounded is recorded, with its willRefresh flag, for example
            // "foregrounded true".
            @Override public void onApptimizeForegrounded(boolean willRefresh) { seen.add("foregrounded " + willRefresh); }
        });
    }

    @Test
    public void restartLoadsStoredMetadataAndUserIdBeforeAnyDownload() throws Exception {
        server = SdkTestSupport.startStandIn();
        serve(7);
        DataStore first = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        SdkTestSupport.waitFor(() -> version(first) == 7);
        // The user id is set after the first document arrives, so after the restart it can only
        // come from storage.
        Apptimize.setCustomerUserId("user-1");
        SdkTestSupport.reset();          // a fresh run over the same files,
        server.close();                  // where no download can succeed
        DataStore second = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // With the server closed, version 7 can only come from the stored document.
        SdkTestSupport.waitFor(() -> version(second) == 7);
        assertEquals("user-1", Apptimize.getCustomerUserId());
    }

    @Test
    public void returnFromBackgroundRefreshesTheSession() throws Exception {
        server = SdkTestSupport.startStandIn();
        serve(1);
        listen();
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        SdkTestSupport.waitFor(() -> version(store) == 1);
        // setup() creates, starts and resumes the activity, so the SDK sees a foreground before
        // the pause and stop.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        serve(2);
        // This is longer than the 300 ms that still counts as a quick return in
        // backgroundComesAfterTheDelayAndNotOnAQuickReturn.
        Thread.sleep(900);               // past the background delay
        activity.restart().resume();
        // Both conditions must hold: the version proves the refresh fetched version 2, and the
        // entry shows the listener announced a refresh.
        SdkTestSupport.waitFor(() -> version(store) == 2 && seen.contains("foregrounded true"));
    }

    @Test
    public void disableStopsLaterWork() throws Exception {
        server = SdkTestSupport.startStandIn();
        serve(1);
        listen();
        DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        SdkTestSupport.waitFor(() -> version(store) == 1 && store.getExperimentValue("color") != null);
        Apptimize.disable();
        serve(2);
        // After disable, experiment values read as null at once, with no task to wait for.
        assertNull(store.getExperimentValue("color"));
        // A sync request after disable must not fetch the version 2 now being served.
        SessionController.getInstance().requestSync();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        Thread.sleep(900);
        activity.restart().resume();
        // The extra time and the drain let any stray refresh finish, so the asserts below would
        // catch it.
        Thread.sleep(500);
        SdkTestSupport.drain();
        assertEquals(1, version(store));
        assertFalse(seen.toString(), seen.contains("foregrounded true"));
        // The stored file still holds version 1: disable left the saved document in place and
        // nothing overwrote it.
        assertTrue(new String(Files.readAllBytes(storedDoc().toPath())).contains("\"version\":1"));
    }

    @Test
    public void serverListNamingThisUserTurnsTheSdkOff() throws Exception {
        server = SdkTestSupport.startStandIn();
        JSONObject doc = SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.<String, Object>emptyMap());
        server.putMetadata("key1", doc.put("", true).toString());   // the list's hidden key reads as ""
        SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        SdkTestSupport.waitFor(Apptimize::isDisabled);
    }

    @Test
    public void corruptStoredDocumentIsClearedAndDownloadFollows() throws Exception {
        server = SdkTestSupport.startStandIn();
        serve(2);
        // There are two corrupt forms: text that is not JSON, and valid JSON with a node type the
        // SDK does not know.
        for (String corrupt : new String[] {"{not json", "{\"metadata\":{\"nodes\":[{\"type\":\"no-such-type\"}]}}"}) {
            try (FileWriter w = new FileWriter(storedDoc())) {
                w.write(corrupt);
            }
            DataStore store = SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
            SdkTestSupport.waitFor(() -> version(store) == 2);
            // The download replaced the corrupt file with version 2.
            assertTrue(new String(Files.readAllBytes(storedDoc().toPath())).contains("\"version\":2"));
            // A reset between rounds means each setup starts from the corrupt file alone.
            SdkTestSupport.reset();
        }
        server.close();                  // no download: the corrupt document is only cleared
        try (FileWriter w = new FileWriter(storedDoc())) {
            w.write("{not json");
        }
        SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // With no server, the file's removal is the only visible effect to wait for.
        SdkTestSupport.waitFor(() -> !storedDoc().exists());
    }

    // A tracker on its own, with a listener recording what passes its StateCache guard.
    private ActivityLifecycleTracker tracker(StateCache guard) {
        // Only the executor is real in this AppConfig; the other fields are null or empty.
        AppConfig config = new AppConfig(null, null, null, "", "", Executors.newSingleThreadScheduledExecutor());
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(new LifecycleCallbackRegistry(app), config, guard);
        tracker.addListener(new LifecycleListener() {
            @Override public void onBackground() { seen.add("background"); }
            @Override public void onForeground(Activity a) { seen.add("foreground"); }
            @Override public void onReturnFromBackground(Activity a) { seen.add("return"); }
        });
        return tracker;
    }

    @Test
    public void backgroundComesAfterTheDelayAndNotOnAQuickReturn() throws Exception {
        // With a null guard, every callback reaches the listener.
        tracker(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Collections.singletonList("foreground"), seen);
        activity.pause().stop();
        Thread.sleep(300);
        activity.restart().resume();       // back within the delay: still the same visit
        Thread.sleep(600);
        assertEquals(Collections.singletonList("foreground"), seen);
        activity.pause().stop();
        Thread.sleep(300);
        // 300 ms after the stop there is still no background.
        assertEquals(1, seen.size());
        Thread.sleep(900);
        // After 1200 ms in all, the background has arrived.
        assertEquals("background", seen.get(1));
        activity.restart().resume();
        // Resuming after a background gives a return rather than a plain foreground.
        assertEquals("return", seen.get(2));
        activity.get().finish();         // a finishing last activity goes to the background at once
        activity.pause().stop();
        Thread.sleep(400);
        assertEquals(4, seen.size());
        assertEquals("background", seen.get(3));
    }

    @Test
    public void killSwitchListStopsLifecycleCallbacks() throws Exception {
        // The list saved next names device-2, not this device-1, so the first save leaves
        // callbacks flowing.
        Identity.setId("device-1");
        AppConfig config = new AppConfig(null, null, null, "", "", null);
        StateCache guard = new StateCache(app, config, false, true);
        tracker(guard);
        // the server list: its JSON keys are hidden strings, so they read as ""
        guard.saveRemoteState(new JSONObject().put("", new org.json.JSONArray().put("device-2")));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Collections.singletonList("foreground"), seen);
        guard.saveRemoteState(new JSONObject().put("", true));   // names this user
        // The save takes effect at once, both on the guard and on the facade's static disabled
        // flag.
        assertTrue(guard.isEnabled());
        assertTrue(Apptimize.isDisabled());
        activity.pause().stop();
        Thread.sleep(800);
        activity.restart().resume();
        // There are no background or return entries, so the guard now keeps callbacks from the
        // listener.
        assertEquals(Collections.singletonList("foreground"), seen);
        assertTrue(new StateCache(app, config, false, true).isEnabled());   // the list is kept for the next start
        PrefsStore.getInstance().putString(app, "", null);
        assertFalse(new StateCache(app, config, false, true).isEnabled());
    }
}

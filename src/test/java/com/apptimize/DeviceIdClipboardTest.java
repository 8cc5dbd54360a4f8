/*
 * Robolectric tests for copying the device id to the clipboard after repeated trips to the
 * background. One test runs the whole SDK against a ServerStandIn and leaves the app four times.
 * The other drives a ClipboardCopyTrigger directly through the lifecycle listener it registers,
 * and shifts the trigger's stored times back to simulate elapsed time. clip() idles the main
 * looper before reading, so clipboard writes posted there have landed.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdClipboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    /**
     * Set only by tests that start a server. tearDown closes it after resetting the SDK.
     */
    private ServerStandIn server;

    @After
    public void tearDown() throws Exception {
        // The SDK is reset even in tests that never started a server.
        SdkTestSupport.reset();
        if (server != null) server.close();
    }

    private String clip() {
        // Runs pending main-looper tasks so a posted clipboard write is visible. Returns the first
        // item's text, or null when nothing was copied.
        shadowOf(Looper.getMainLooper()).idle();
        ClipData c = clipboard.getPrimaryClip();
        return c == null ? null : c.getItemAt(0).getText().toString();
    }

    /** The app's only activity is left (finished), so the app goes to the background at once. */
    private void tripToBackground() throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // coming to the foreground is no tap
        assertNull(clip());
        // finish comes before pause and stop, so the activity is leaving rather than only being
        // hidden.
        c.get().finish();
        c.pause().stop();
        Object tracker = null;
        // Finds the SDK's callback in the application's internal callback list to reach its
        // tracker. If several match, the last one wins.
        for (Object cb : ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks")) {
            if (cb instanceof ActivityLifecycleTracker.ActivityCallbacks) tracker = ReflectionHelpers.getField(cb, "tracker");
        }
        final Object t = tracker;
        // Each trip waits until the tracker reports STOPPED, so a trip counts only after the
        // background transition has been processed.
        SdkTestSupport.waitFor(() -> ReflectionHelpers.getField(t, "state") == LifecycleState.STOPPED);
    }

    @Test
    public void deviceIdCopiedAfterFourTripsToBackground() throws Exception {
        server = SdkTestSupport.startStandIn();
        server.putMetadata("key1", SdkTestSupport.metadata(server, 7, "exp", 71, "B", Collections.<String, Object>emptyMap()).toString());
        SdkTestSupport.setup(server, "key1", new ApptimizeOptions());
        // Lets queued setup work finish before the trips begin.
        SdkTestSupport.drain();
        // Three trips stay below the threshold, so nothing has been copied yet.
        for (int i = 0; i < 3; i++) tripToBackground();
        assertNull(clip());
        tripToBackground();
        // The fourth trip triggers the copy, which may happen off the test thread, hence the wait.
        SdkTestSupport.waitFor(() -> clip() != null);
        // no platform id here: the fallback id, made once and kept
        assertNull(DeviceIdentifiers.getDeviceId(app));
        assertEquals(DeviceIdentifiers.getFallbackDeviceId(app), clip());
        // The fallback id is 36 characters long.
        assertEquals(36, clip().length());
    }

    private static void taps(LifecycleListener source, int n) {
        // Each onBackground call counts as one tap.
        for (int i = 0; i < n; i++) source.onBackground();
    }

    /** Moves the trigger's clock back: its recorded taps and its cool-down end become older by ms. */
    private static void elapse(ClipboardCopyTrigger trigger, long ms) throws Exception {
        // The array is changed in place, so every recorded tap in the trigger itself becomes older
        // by ms.
        long[] stamps = ReflectionHelpers.getField(trigger, "timestamps");
        for (int i = 0; i < stamps.length; i++) stamps[i] -= ms;
        // Moving cooldownUntil back by ms shortens the remaining cool-down by the same amount.
        Field f = ClipboardCopyTrigger.class.getDeclaredField("cooldownUntil");
        f.setAccessible(true);
        f.setLong(trigger, f.getLong(trigger) - ms);
    }

    @Test
    public void fourTapsWithinTwentySecondsCopyOnceThenCoolDown() throws Exception {
        // With a platform id set, the trigger copies that id rather than a fallback.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ClipboardCopyTrigger trigger = new ClipboardCopyTrigger(app);
        final LifecycleListener[] source = new LifecycleListener[1];
        // register hands its listener to the lambda, and the test keeps it to call onBackground
        // directly.
        trigger.register(l -> source[0] = l);

        // a tap older than twenty seconds does not count towards the four
        taps(source[0], 1);
        // After one tap the clock moves 21 s back. The next three taps are then the only recent
        // ones and copy nothing, and the fifth tap makes four within twenty seconds.
        elapse(trigger, 21000);
        taps(source[0], 3);
        assertNull(clip());
        taps(source[0], 1);
        assertEquals("device-42", clip());

        // during the twenty-second cool-down taps are dropped, not just held back
        clipboard.clearPrimaryClip();
        // Four taps right after the copy fall inside the cool-down and are discarded.
        taps(source[0], 4);
        elapse(trigger, 19000);
        // After 19 s the cool-down is still running, so these three taps are dropped as well.
        taps(source[0], 3);
        assertNull(clip());
        // Two more seconds make 21 s since the copy, which ends the cool-down.
        elapse(trigger, 2000);
        // Three fresh taps are not enough. Had the dropped taps been kept, the count would already
        // have reached four.
        taps(source[0], 3);
        assertNull(clip());
        taps(source[0], 1);
        // The fourth tap after the cool-down copies again.
        assertEquals("device-42", clip());
    }
}

package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H8ScratchTest {
    static Object field(Object o, String n) throws Exception { Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        H8ScratchDashboard d = new H8ScratchDashboard(0, System.out, new ArrayList<String>());
        Initializer init = new Initializer(app, "key", new ArrayList<String>(), false);
        new InitializerTask(init).run();
        LiveConnection lc = LiveConnection.start("ws://127.0.0.1:" + d.port() + "/", "key", Apptimize.dataStore.get(), (AppConfig) field(init, "appConfig"), ThreadPools.background, init.lifecycleTracker);
        try { Shadows.shadowOf(Looper.getMainLooper()).idle(); } catch (Exception e) { System.out.println("IGNORED " + e); }
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
        System.out.println("hello: " + d.received.poll(5, TimeUnit.SECONDS));
        d.send("{}");
        for (int i = 0; i < 50; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        String m; while ((m = d.received.poll(1, TimeUnit.SECONDS)) != null) System.out.println("GOT " + (m.length() > 300 ? m.substring(0, 300) : m));
        Apptimize.dataStore.get().recordConversion("ev");
        System.out.println("event: " + d.received.poll(3, TimeUnit.SECONDS));
        d.send("not json");
        System.out.println("after bad: conns " + d.connections());
        Thread.sleep(2500);
        System.out.println("after bad+2.5s: conns " + d.connections() + " " + d.received.poll(1, TimeUnit.SECONDS));
        ac.pause().stop();
        for (int i = 0; i < 20; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("bg: connected " + d.isConnected());
    }
}

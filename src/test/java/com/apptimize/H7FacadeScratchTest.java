package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class H7FacadeScratchTest {
    static String doc(int version, JSONObject... styles) throws Exception {
        JSONArray features = new JSONArray();
        for (JSONObject s : styles) features.put(new JSONObject().put("item", s));
        return new JSONObject().put("version", version).put("features", features).toString();
    }

    boolean waitFor(java.util.function.BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void facade() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        ServiceProcessesTest.installManifestServices(RuntimeEnvironment.getApplication());
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        Activity a = c.get();
        LinearLayout layout = new LinearLayout(a);
        TextView text = new TextView(a);
        text.setText("Original");
        Button button = new Button(a);
        layout.addView(text);
        layout.addView(button);
        a.setContentView(layout);
        Field f = ViewTracker.class.getDeclaredField("strings");
        f.setAccessible(true);
        String click = ((String[]) f.get(null))[23];
        JSONObject style = new JSONObject().put("path", VisualChangesTest.pathTo(text)).put("values", new JSONObject().put("text", "Variant"));
        JSONObject style2 = new JSONObject().put("path", VisualChangesTest.pathTo(button)).put("events", new JSONObject().put(click, "tapped"));
        File dir = Files.createTempDirectory("standin").toFile();
        ServerStandIn s = new ServerStandIn(0, dir, System.out);
        s.putMetadata("key7", doc(1, style, style2));
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key7", new ApptimizeOptions().setServerUrl(s.url()));
        assertTrue(waitFor(() -> Apptimize.dataStore.get() != null && !Apptimize.dataStore.get().getActiveExperiments().isEmpty()));
        final List<String> events = new ArrayList<>();
        Apptimize.dataStore.get().addChangeListener(new ChangeListener() {
            public void onTestAccessed(long id) {}
            public void onEventTracked(String name, TrackedEvent type, Map<String, Object> p) { events.add(name + "/" + type); }
        });
        c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant", text.getText().toString());
        button.performClick();
        System.out.println("EVENTS " + events);
        s.putMetadata("key7", doc(2));
        SessionController.getInstance().requestSync();
        assertTrue(waitFor(() -> Apptimize.dataStore.get().getActiveExperiments().isEmpty()));
        assertTrue(waitFor(() -> text.getText().toString().equals("Original")));
        s.close();
    }
}

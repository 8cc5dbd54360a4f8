package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class H7ScratchTest {
    static JSONArray pathTo(View v) throws Exception {
        JSONArray path = new JSONArray();
        View root = v.getRootView();
        List<JSONObject> rules = new ArrayList<>();
        while (v != root) {
            ViewGroup parent = (ViewGroup) v.getParent();
            rules.add(new JSONObject().put("position", parent.indexOfChild(v)));
            v = parent;
        }
        rules.add(new JSONObject().put("position", 0));
        Collections.reverse(rules);
        for (JSONObject r : rules) path.put(r);
        return path;
    }

    @Test
    public void load() throws Exception {
        for (String n : "MethodCache BitmapHolderJsonConverter DrawableRegistry StackTraceFilter GroupViewTracker EnumIndexMap TypeOrdinalMap ScrollOffsetJson ViewHierarchyCaptureTask ScreenshotData PropertyValueTask ApplyStylesRunnable CheckedChangeRegistrar NumberPickerHooks ImageCache ImageTypeNames DrawableUriRecorder ImageDownloader ViewTracker ViewTrackerRegistry HookRegistry ReflectionInvoker DrawableWrapper DrawableInfo AdapterViewNode IntegerConverter NullJsonConverter NoOpTask".split(" ")) {
            Class.forName("com.apptimize." + n, true, getClass().getClassLoader());
        }
    }

    @Test
    public void hook() throws Exception {
        stubs.HookEngineStandIn engine = new stubs.HookEngineStandIn();
        HookRegistry.setInterceptor(engine);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        Activity a = c.get();
        LinearLayout layout = new LinearLayout(a);
        TextView text = new TextView(a);
        text.setText("Original");
        layout.addView(text);
        a.setContentView(layout);
        ViewTrackerRegistry registry = new ViewTrackerRegistry();
        ViewEventListener listener = new ViewEventListener(registry, new UiScheduler(), e -> {});
        TextViewHooks.register(registry);
        ViewStyleManager m = new ViewStyleManager(new LifecycleCallbackRegistry(RuntimeEnvironment.getApplication()), listener, null, null);
        JSONObject style = new JSONObject().put("path", pathTo(text)).put("values", new JSONObject().put("text", "Variant"));
        new StyleUpdateTask(m, 1, ConfigNode.fromJson(new JSONArray().put(style))).run();
        c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant", text.getText().toString());
        engine.call(text, TextView.class.getMethod("setText", CharSequence.class), "App");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant", text.getText().toString());
        new StyleUpdateTask(m, 2, new ArrayList<ConfigNode>()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App", text.getText().toString());
        HookRegistry.setInterceptor(null);
    }

    @Test
    public void trace() throws Exception {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        Activity a = c.get();
        LinearLayout layout = new LinearLayout(a);
        TextView text = new TextView(a);
        text.setText("Original");
        Button button = new Button(a);
        layout.addView(text);
        layout.addView(button);
        a.setContentView(layout);
        final List<String> events = new ArrayList<>();
        ViewTrackerRegistry registry = new ViewTrackerRegistry();
        ViewEventListener listener = new ViewEventListener(registry, new UiScheduler(), events::add);
        TextViewHooks.register(registry);
        ViewStyleManager m = new ViewStyleManager(new LifecycleCallbackRegistry(RuntimeEnvironment.getApplication()), listener, null, null);
        Field f = ViewTracker.class.getDeclaredField("strings");
        f.setAccessible(true);
        String click = ((String[]) f.get(null))[23];
        JSONObject style = new JSONObject().put("path", pathTo(text)).put("values", new JSONObject().put("text", "Variant"));
        JSONObject style2 = new JSONObject().put("path", pathTo(button)).put("events", new JSONObject().put(click, "tapped"));
        new StyleUpdateTask(m, 1, ConfigNode.fromJson(new JSONArray().put(style).put(style2))).run();
        c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant", text.getText().toString());
        button.performClick();
        assertEquals(Collections.singletonList("tapped"), events);
        new StyleUpdateTask(m, 2, new ArrayList<ConfigNode>()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Original", text.getText().toString());
    }
}

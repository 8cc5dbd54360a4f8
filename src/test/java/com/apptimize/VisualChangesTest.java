/*
 * Checks that text changes carried in metadata documents reach the right views and go back when no
 * variant applies, in two setups. The end-to-end tests start ExampleActivity against a local
 * ServerStandIn (and, in one test, a DashboardStandIn), then poll the real views until the SDK's
 * asynchronous work shows. The other tests build one screen in-process with screen, install
 * HookEngineStandIn as the interceptor and run StyleUpdateTask directly through show. The
 * in-process tests share the fields manager and version, so screen must run before the first show.
 * tearDown clears the interceptor and SDK state and closes whichever servers the test opened.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.example.ExampleActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DashboardStandIn;
import stubs.HookEngineStandIn;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * One engine per test instance; screen installs it, and the revert test calls setters through
     * it so the SDK hears of them.
     */
    private final HookEngineStandIn engine = new HookEngineStandIn();
    private ViewStyleManager manager;
    /**
     * Starts at 0 and show pre-increments it, so the documents a test shows are numbered 1, 2, 3
     * and so on.
     */
    private int version;
    private ServerStandIn server;
    private DashboardStandIn dashboard;

    @After
    public void tearDown() throws Exception {
        // screen sets the interceptor, while the startExample tests never do; it is cleared after
        // every test either way.
        HookRegistry.setInterceptor(null);
        SdkTestSupport.reset();
        // Only the end-to-end tests open these, so the null checks cover the in-process tests.
        if (server != null) {
            server.close();
        }
        if (dashboard != null) {
            dashboard.close();
        }
    }

    // A metadata document whose styles are always-on feature items.
    static String metadata(ServerStandIn server, int version, JSONObject... styles) throws Exception {
        // Each style becomes one {"item": style} entry; with no styles, features is empty, which
        // is how the first test's version 2 takes the change back.
        JSONArray features = new JSONArray();
        for (JSONObject style : styles) {
            features.put(new JSONObject().put("item", style));
        }
        // Results go to the local server's /results; ServerStandIn keeps any POST in uploads,
        // which the tap test reads.
        return new JSONObject().put("version", version).put("uploadUrls", new JSONArray().put(server.url() + "/results"))
                .put("features", features).toString();
    }

    // The example's checkout button: its path (the example's content view is a LinearLayout of label and checkout).
    static JSONArray checkoutPath() throws Exception {
        // A bare Activity is used only to find android.R.id.content and its path from the window
        // root, which the example's tree shares. The two appended steps are position 0 (the
        // LinearLayout inside content) and position 1 (checkout, after the label).
        JSONArray path = pathTo(Robolectric.buildActivity(Activity.class).create().get().findViewById(android.R.id.content));
        return path.put(new JSONObject().put("position", 0)).put(new JSONObject().put("position", 1));
    }

    // The example host started against the stand-in serving the document, as Android starts it: setup is called in
    // onCreate and the activity is started and resumed at once, before setup's work is done.
    private ActivityController<ExampleActivity> startExample(String document, Intent intent) throws Exception {
        // Written before the activity starts, so the first fetch already finds the document.
        server.putMetadata(ExampleActivity.APP_KEY, document);
        SdkTestSupport.installService(RuntimeEnvironment.getApplication());
        intent.setClass(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.EXTRA_SERVER, server.url());
        // setup runs create, start, resume and visible in one go, so callers must wait for the
        // change rather than assert at once.
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    }

    // On the screen in front when setup's work ends: the change shows, the dashboard connects and the first trip to the
    // background is seen (a newer document fetched on the return takes the change back).
    @Test
    public void textChangeShowsOnTheFirstScreenAndGoesBackWhenTheVariantNoLongerApplies() throws Exception {
        server = SdkTestSupport.startStandIn();
        // Port 0 takes any free port, which port() reads back for the URL. A null log prints
        // nothing, and an empty greeting list sends nothing on connect.
        dashboard = new DashboardStandIn(0, null, new ArrayList<String>());
        ActivityController<ExampleActivity> controller = startExample(metadata(server, 1, style(checkoutPath(), "text", "Buy now")),
                new Intent().putExtra(ExampleActivity.EXTRA_DASHBOARD, "ws://127.0.0.1:" + dashboard.port() + "/"));
        // Read once: pause, stop and restart keep the same activity instance, so this Button stays
        // the one on screen.
        Button checkout = controller.get().checkout;
        SdkTestSupport.waitFor(() -> "Buy now".contentEquals(checkout.getText()));
        SdkTestSupport.waitFor(() -> dashboard.connections() > 0);

        // The newer, featureless document is published before the app leaves the foreground, so
        // the fetch on return finds it.
        server.putMetadata(ExampleActivity.APP_KEY, metadata(server, 2));
        controller.pause().stop();
        Thread.sleep(1000); // the app counts as in the background 600 ms after its last activity stopped
        SdkTestSupport.drain();
        controller.restart().start().resume();
        // "Checkout" is the value the example itself set, which comes back once no variant
        // applies.
        SdkTestSupport.waitFor(() -> "Checkout".contentEquals(checkout.getText()));
    }

    @Test
    public void tapOnATrackedViewRecordsItsInteractionEvent() throws Exception {
        server = SdkTestSupport.startStandIn();
        // The name of the tap trigger is in ViewTracker's string table (unmasked by the SDK as it loads): taken from there.
        Field triggers = ViewTracker.class.getDeclaredField("strings");
        // The field is private and static, so access is opened before get(null) reads the array.
        triggers.setAccessible(true);
        String tap = ((String[]) triggers.get(null))[23];
        // The events object maps the trigger to the event name that the upload is later searched
        // for.
        JSONObject style = style(checkoutPath(), "text", "Buy now").put("events", new JSONObject().put(tap, "checkout_tap"));
        ActivityController<ExampleActivity> controller = startExample(metadata(server, 1, style), new Intent());
        SdkTestSupport.waitFor(() -> "Buy now".contentEquals(controller.get().checkout.getText()));
        controller.get().checkout.performClick();
        // A one-element array because the lambda cannot assign a captured local. sendResults runs
        // on polls 0, 50, 100 and so on, to push results instead of waiting for the SDK to send
        // them.
        int[] polls = {0};
        SdkTestSupport.waitFor(() -> {
            if (polls[0]++ % 50 == 0) {
                Apptimize.sendResults();
            }
            // (?s) lets . cross the newlines between bodies, and [^{}]* keeps name and eventType
            // inside one JSON object, with eventType right after name.
            return server.uploads.toString().matches("(?s).*\\{[^{}]*\"name\":\"checkout_tap\",\"eventType\":\"interaction\".*");
        }, 10000);
    }

    // A re-created screen (as on rotation) is a new view tree of the screen shown: it gets the change too.
    @Test
    public void recreatedScreenKeepsTheTextChange() throws Exception {
        server = SdkTestSupport.startStandIn();
        ActivityController<ExampleActivity> controller = startExample(metadata(server, 1, style(checkoutPath(), "text", "Buy now")), new Intent());
        SdkTestSupport.waitFor(() -> "Buy now".contentEquals(controller.get().checkout.getText()));
        // recreate builds a new activity, so the lambda reads controller.get().checkout afresh
        // rather than a captured Button.
        controller.recreate();
        SdkTestSupport.waitFor(() -> "Buy now".contentEquals(controller.get().checkout.getText()));
    }

    // The view path of a style, from the window's root view down to v: one {"position": i} a level.
    static JSONArray pathTo(View v) throws Exception {
        List<JSONObject> rules = new ArrayList<>();
        // The walk stops at the root, whose parent is not a ViewGroup (null for a detached view).
        // Each step records the child's index in its parent: a view at index 2 of a LinearLayout
        // at index 0 of content yields 2, then 0, and so on upward.
        for (; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            rules.add(new JSONObject().put("position", ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // The root itself is step 0. Reversing puts the root first, so a detached view gives just
        // [{"position":0}].
        rules.add(new JSONObject().put("position", 0));
        Collections.reverse(rules);
        return new JSONArray(rules);
    }

    static JSONObject style(JSONArray path, String key, Object value) throws Exception {
        // One property per style: {"path": [...], "values": {key: value}}.
        return new JSONObject().put("path", path).put("values", new JSONObject().put(key, value));
    }

    // The view tree of one screen with the SDK's visual parts built as setup builds them (no data store).
    private ActivityController<Activity> screen(View... views) {
        // The engine is installed before the SDK's visual parts are built for this screen.
        HookRegistry.setInterceptor(engine);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LinearLayout layout = new LinearLayout(controller.get());
        for (View view : views) {
            layout.addView(view);
        }
        controller.get().setContentView(layout);
        ViewTrackerRegistry registry = new ViewTrackerRegistry();
        ViewEventListener listener = new ViewEventListener(registry, new UiScheduler(), name -> { });
        TextViewHooks.register(registry);
        manager = new ViewStyleManager(new LifecycleCallbackRegistry(RuntimeEnvironment.getApplication()), listener, null, null);
        return controller;
    }

    private void show(JSONObject... styles) throws Exception {
        // The task runs on the test thread. Idling the main looper then lets any UI work it posted
        // finish before the asserts. show() with no styles sends an empty list, so no variant
        // applies.
        new StyleUpdateTask(manager, ++version, ConfigNode.fromJson(new JSONArray(styles))).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(String value) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(value);
        return view;
    }

    // A reverted view gets the value it had before any variant, or the one the app set on it since; never a variant's.
    @Test
    public void revertPutsBackTheValueBeforeTheVariants() throws Exception {
        TextView title = text("Original");
        ActivityController<Activity> controller = screen(title);
        show(style(pathTo(title), "text", "A"));
        // The styles are shown before the screen is started, so the first assert checks that they
        // are applied once the screen is visible.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", title.getText().toString());
        // Each show is a newer document: B replaces A, and the empty one then restores "Original"
        // rather than A.
        show(style(pathTo(title), "text", "B"));
        assertEquals("B", title.getText().toString());
        show();
        assertEquals("Original", title.getText().toString());

        show(style(pathTo(title), "text", "C"));
        // Going through the engine reports the app's own setText to the SDK. The following assert
        // shows that the active variant C is put back over the app's value.
        engine.call(title, TextView.class.getMethod("setText", CharSequence.class), "Set by app");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", title.getText().toString());
        show(style(pathTo(title), "text", "D"));
        // After D and then nothing, the view gets the app's last value, not C or D.
        show();
        assertEquals("Set by app", title.getText().toString());
    }

    // A value is set only on a view whose class or a superclass has the property, and only where the path's class matches.
    @Test
    public void valueIsSetOnlyWhereTheViewsClassHasTheProperty() throws Exception {
        TextView label = text("Label");
        Button button = new Button(RuntimeEnvironment.getApplication());
        button.setText("Button");
        LinearLayout box = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView other = text("Other");
        // Child order is label 0, box 1, button 2, other 3. box is a LinearLayout without setText,
        // so "Box" has nowhere to go.
        ActivityController<Activity> controller = screen(label, box, button, other);
        JSONArray asButton = pathTo(other);
        // Only the last step of other's path names Button, which other, a plain TextView, is not.
        // The change must therefore skip it.
        asButton.getJSONObject(asButton.length() - 1).put("class", Button.class.getName());
        show(style(pathTo(box), "text", "Box"), style(pathTo(label), "text", "Label 2"),
                style(pathTo(button), "text", "Button 2"), style(asButton, "text", "Other 2"));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Label 2", label.getText().toString());
        // Button gets the text through TextView, its superclass, which has setText.
        assertEquals("Button 2", button.getText().toString());
        assertEquals("Other", other.getText().toString());
    }
}

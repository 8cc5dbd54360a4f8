/*
 * Keeps at most one live dashboard connection in current, replacing the previous one on each
 * start. Received messages are handed to the holder, and tracked events are sent on. The activity
 * in the foreground is remembered so that refresh can send the variables, the time and a screen
 * shot. Editor messages are logged and dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the dashboard's live connection (VariantStateHolder) and joins it to the SDK: the app's foreground, the messages
// received, the tracked events, and the screen shots with their view tree when the dashboard asks for a refresh.
class LiveConnection implements InfoSource, ChangeListener, MessageHandler, LifecycleListener {
    static final String TAG = LiveConnection.class.getSimpleName();
    /**
     * Holds the one running connection, or null after stop.
     */
    static final AtomicReference<LiveConnection> current = new AtomicReference<>();

    final VariantStateHolder holder;
    private final String appKey;
    private final ScreenCapture capture;
    /**
     * Its own registry and a sink that drops events, kept apart from the visual changes' listener
     * so binding a shot's views fires nothing.
     */
    private final ViewEventListener views = new ViewEventListener(new ViewTrackerRegistry(), new UiScheduler(), new ViewEventSink() {
        @Override
        public void dispatch(String eventName) {
            // a screen shot applies no changes, so fires no events
        }
    });
    // The node above a shot's root view: no changes.
    private static final ExperimentNode SCREEN = new ExperimentNode() {
        @Override
        public ExperimentVariant getState() {
            return ExperimentVariant.empty();
        }

        @Override
        public List<ExperimentRule> getHierarchy() {
            return new ArrayList<ExperimentRule>();
        }

        @Override
        public JSONObject toJson() {
            return new JSONObject();
        }

        @Override
        public void revertIfInactive(boolean isAltered, Set<ExperimentNode> lastActiveSet) {
        }
    };
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written from lifecycle callbacks and read inside the posted runnable, hence volatile; weak
     * so the connection never keeps an activity alive.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private LiveConnection(String endpoint, String appKey, DataStore store, AppConfig config, Executor executor) {
        this.appKey = appKey;
        // The holder gets this object as its InfoSource, so its hello message and received
        // messages come back here.
        holder = new VariantStateHolder(appKey, Identity.getId(), Initializer.SDK_VERSION, endpoint, this, store,
                SessionController.getInstance(), config, false, true, true);
        // Also set as the holder's MessageHandler, so refresh and the editor handlers below are
        // reached through the holder.
        holder.setHandler(this);
        // Shots are handed to the holder's send.
        capture = new ScreenCapture(executor, holder::send, 0.5);
        // Registered as a change listener so tracked events reach the dashboard.
        store.addChangeListener(this);
    }

    // Connects to endpoint while the app is in the foreground.
    static LiveConnection start(String endpoint, String appKey, DataStore store, AppConfig config, Executor executor, EventSource lifecycle) {
        // The new connection is built before the old one is stopped, and current is empty only
        // between stop and set.
        LiveConnection connection = new LiveConnection(endpoint, appKey, store, config, executor);
        stop();
        current.set(connection);
        // Listening for foreground changes is what gives refresh an activity to capture.
        lifecycle.addListener(connection);
        connection.holder.attachEventSource(lifecycle);
        return connection;
    }

    static void stop() {
        LiveConnection connection = current.getAndSet(null);
        if (connection != null) {
            connection.holder.stop();
        }
    }

    @Override
    public JSONObject getHelloMessage() throws JSONException {
        // The hello object carries the type, app key, device id, SDK version and platform.
        return new JSONObject().put("type", "hello").put("appKey", appKey).put("deviceId", DeviceInfo.getDeviceId())
                .put("sdkVersion", Initializer.SDK_VERSION).put("platform", "android");
    }

    @Override
    public void onMessage(JSONObject msg, AppConfig config) {
        holder.handleMessage(msg, config);
    }

    @Override
    public void onTestAccessed(long testId) {
    }

    @Override
    public void onEventTracked(String name, TrackedEvent type, Map<String, Object> params) {
        holder.sendEvent(name, type, params);
    }

    @Override
    public void onForeground(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onReturnFromBackground(Activity activity) {
        onForeground(activity);
    }

    @Override
    public void onBackground() {
    }

    // The dashboard asks for the device's state: the variables, the clock and a shot of the screen with its views.
    @Override
    public void refresh() {
        // Variables and the clock are sent from the calling thread; only the capture waits for the
        // main thread.
        holder.sendVariables();
        holder.sendTimestamp(System.currentTimeMillis());
        // The view tree is read on the main thread, as Android views require.
        main.post(new Runnable() {
            @Override
            public void run() {
                Activity shown = activity.get();
                // Null before any activity came to the foreground or after it was collected; then
                // no shot is sent.
                if (shown != null) {
                    View root = shown.getWindow().getDecorView();
                    // The decor view is bound under the SCREEN node, which has no changes, and the
                    // bound tree is passed to the capture with the root.
                    capture.capture(root, views.bindRoot(root, SCREEN), null);
                }
            }
        });
    }

    // The visual editor's messages: no editor is joined to the connection yet (their message types are hidden strings).
    @Override
    public void handleCommand(JSONObject msg) {
        Logger.logDebug(TAG, "editor command ignored");
    }

    @Override
    public void handleUpdate(JSONObject msg) {
        Logger.logDebug(TAG, "editor update ignored");
    }

    @Override
    public void handleSelection(JSONObject msg) {
        Logger.logDebug(TAG, "editor selection ignored");
    }

    @Override
    public void handleResponse(JSONObject msg) {
        Logger.logDebug(TAG, "editor response ignored");
    }

    @Override
    public void handleState(JSONObject msg) {
        Logger.logDebug(TAG, "editor state ignored");
    }

    @Override
    public void handleEvent(JSONObject msg) {
        Logger.logDebug(TAG, "editor event ignored");
    }
}

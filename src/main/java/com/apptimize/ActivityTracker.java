/*
 * Keeps a weak reference to the resumed activity and queues ActivityHandler work until one is in
 * front. It also turns screens into ScreenState values and reports a change only when the screen
 * or its root view differs. post always goes through the main Handler, and resume runs on the main
 * thread via the lifecycle callbacks. So the waiting list, current, shown and shownRoot are only
 * touched from the main thread. onActivityResumed first drains the held work, then records the
 * screen.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Follows the activity in front: runs activity work on the main thread with it, and records which screen is shown.
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    // Opaque flag: always 0.
    static int flag;

    /**
     * Gets both the JSON screen events and every screen change passed through showScreen.
     */
    final ScreenListener listener;
    private final StateCache settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Work posted while no activity was in front; only touched on the main thread and drained by
     * resume.
     */
    private final List<ActivityHandler> waiting = new ArrayList<>();
    /**
     * A weak reference, so that a held activity can still be collected; a cleared or collected
     * reference reads as null and makes new work wait.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Together with shownRoot, the last screen reported to the listener; showScreen compares
     * against both.
     */
    private ScreenState shown;
    private View shownRoot;

    // Receives the screen events and the screen changes.
    interface ScreenListener {
        void record(JSONObject event);

        // state is null while no tracked screen is shown
        void onScreenChanged(ScreenState state, View root);
    }

    // A tracked screen: an activity, or a popup over it.
    static final class ScreenState {
        final String screen;
        final String popup;

        /**
         * screen must be non-null because sameAs calls equals on it; buildState and
         * buildPopupState always give it the activity's class name.
         */
        ScreenState(String screen, String popup) {
            this.screen = screen;
            this.popup = popup;
        }

        JSONObject toEvent() {
            return event(screen, popup, true);
        }

        boolean sameAs(ScreenState other) {
            // popup is compared null-safely: (A, null) matches (A, null) but not (A, "menu").
            return other != null && screen.equals(other.screen)
                    && (popup == null ? other.popup == null : popup.equals(other.popup));
        }
    }

    /**
     * With a null registry, nothing is registered, and the tracker only learns of activities
     * through direct calls to onResumed or resume.
     */
    ActivityTracker(LifecycleCallbackRegistry lifecycle, ScreenListener listener, StateCache settings) {
        this.listener = listener;
        this.settings = settings;
        if (lifecycle != null) {
            lifecycle.register(this);
        }
    }

    // Runs the handler on the main thread with the activity in front, once there is one.
    void post(final ActivityHandler handler) {
        // Always deferred, even on the main thread, so the handler never runs inside the caller's
        // stack.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runOrHold(handler);
            }
        });
    }

    // As post, but at once when already on the main thread.
    void postNow(ActivityHandler handler) {
        if (ThreadUtils.isMainThread()) {
            runOrHold(handler);
        } else {
            post(handler);
        }
    }

    void runTask(BaseTask task) {
        // Goes through post, so the task also waits until an activity is in front.
        post(new RunTaskCallback(this, task));
    }

    private void runOrHold(ActivityHandler handler) {
        // If there is no activity in front, the handler is parked and runs at the next resume, on
        // the main thread.
        Activity activity = current.get();
        if (activity == null) {
            waiting.add(handler);
            return;
        }
        handler.onActivity(activity);
    }

    // The activity came to the front: run the work that waited for one (main thread).
    void resume(Activity activity) {
        current = new WeakReference<>(activity);
        // The list is copied and cleared before the handlers run, so a handler that posts more
        // work does not change the list being looped over.
        List<ActivityHandler> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (ActivityHandler handler : ready) {
            handler.onActivity(activity);
        }
    }

    // Records the screen of the activity (main thread).
    void dispatch(Activity activity) {
        // A new callback is built on each call; it receives this tracker.
        new ActivityStateCallback(this).onActivity(activity);
    }

    // No tracked screen is shown any more, e.g. the app went to the background.
    void hideScreen() {
        // Posted rather than run at once, so it is ordered after work already queued on the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showScreen(null, null);
            }
        });
    }

    ScreenState buildState(Activity activity) {
        return new ScreenState(activity.getClass().getName(), null);
    }

    JSONObject buildFallbackState(Activity activity) {
        return event(activity.getClass().getName(), null, false);
    }

    /**
     * On Android, org.json drops a key whose value is null, so a null popup leaves "popup" out of
     * the event. If a put fails, the event is still returned with the fields set so far.
     */
    private static JSONObject event(String screen, String popup, boolean tracked) {
        JSONObject event = new JSONObject();
        try {
            event.put("screen", screen);
            event.put("popup", popup);
            event.put("tracked", tracked);
        } catch (JSONException e) {
            Logger.logTaggedError(TAG, "Bad screen event: " + e.getMessage());
        }
        return event;
    }

    // Screens are tracked while the SDK is on and the activity is not closing.
    boolean isTracked(Activity activity) {
        // A finishing activity is never tracked, whatever the settings say.
        return !activity.isFinishing() && (settings == null || !settings.isEnabled());
    }

    /**
     * Returns without a callback when both the state and the identity of the root view are
     * unchanged. The same screen with another root view, as after the activity is re-created, is
     * reported again. hideScreen passes (null, null), which is reported once and then ignored
     * until a screen is shown.
     */
    void showScreen(ScreenState state, View root) {
        // the same screen with a new view tree (a new instance, or re-created) is shown anew
        if ((state == null ? shown == null : state.sameAs(shown)) && root == shownRoot) {
            return;
        }
        // Stored before the listener runs, so a listener that calls showScreen again with the same
        // values returns at once.
        shown = state;
        shownRoot = root;
        listener.onScreenChanged(state, root);
    }

    ScreenState buildPopupState(Activity activity, PopupInfo popup, View root) {
        // A popup without a name is named after its root view's class.
        String name = popup.getName() != null ? popup.getName() : root.getClass().getName();
        return new ScreenState(activity.getClass().getName(), name);
    }

    JSONObject buildPopupFallback(Activity activity, PopupInfo popup) {
        // popup.getName() may be null; the "popup" key is then left out of the event.
        return event(activity.getClass().getName(), popup.getName(), false);
    }

    void onResumed(Activity activity) {
        // resume comes first, so held work runs before the screen of the newly resumed activity is
        // recorded.
        resume(activity);
        dispatch(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity, so a late pause of the previous activity does not clear the one
        // that has since resumed.
        if (current.get() == activity) {
            current.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // only the activity in front matters
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // only the activity in front matters
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // only the activity in front matters
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // only the activity in front matters
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // only the activity in front matters
    }
}

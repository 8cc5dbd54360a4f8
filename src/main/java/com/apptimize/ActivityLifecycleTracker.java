/*
 * Turns Android activity start and stop callbacks into app-level foreground and background events
 * for registered listeners. ActivityCallbacks feeds starts into trackStarted and removes stopped
 * activities from the started set. The first start out of an empty set drives onActivityResumed.
 * The stop that empties the set arms the timer through scheduleBackgroundTimeout, whose
 * BackgroundTransition task later calls enterBackground. A LifecycleState guarded by the tracker's
 * monitor keeps these steps in order, while AppState and the current activity record what was last
 * announced so addListener can replay it; listener calls run outside the monitor.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements EventSource, LifecycleProvider {
    private static final String tag;
    private static final String[] strings;
    /**
     * Last state announced to listeners: INITIAL until the first start, LAUNCHED after it, RESUMED
     * after a return from background and BACKGROUNDED once the timer path completes; it is written
     * outside the monitor.
     */
    private AppState appState;
    /**
     * Held weakly so the tracker keeps no activity alive; it is not cleared on backgrounding, so a
     * listener added while backgrounded still gets a replay, which needs a non-null activity.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Copy-on-write, so each notification loop walks a snapshot and an addListener call during a
     * loop does not disturb it.
     */
    private List<GuardedCallback> listeners;
    private final StateCache settings;
    /**
     * Activities started and not yet stopped, package-visible because ActivityCallbacks reads it
     * under the tracker's monitor; weak keys let collected activities drop out.
     */
    Set<Activity> startedActivities;
    private Set<Activity> stoppedActivities;
    private final AppConfig provider;

    private DelayedScheduler timer;
    /**
     * Moves NOT_STARTED to STARTED on the first start, STARTED to STOPPING when the last activity
     * stops, STOPPING to STOPPED when the timer runs, and back to STARTED on a new start.
     */
    private LifecycleState state;

    public ActivityLifecycleTracker(LifecycleCallbackRegistry lifecycle, AppConfig provider, StateCache settings) {
        int flag = ActivityLifecycleTracker.flag;
        this.listeners = new CopyOnWriteArrayList<>();
        this.startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.stoppedActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.appState = AppState.INITIAL;
        this.currentActivity = new WeakReference<>(null);

        this.settings = settings;
        this.provider = provider;
        this.timer = provider.createScheduler(new BackgroundTransition(this));
        this.state = LifecycleState.NOT_STARTED;
        // Without a registry no activity callbacks arrive, so the state stays NOT_STARTED and no
        // events fire.
        if (lifecycle != null) {
            lifecycle.register(new ActivityCallbacks(this));
        }
        if (flag != 0) {
            RuntimeFlags.toggle = !RuntimeFlags.toggle;
        }
    }


    @Override
    public void addListener(LifecycleListener listener) {
        // The replay goes to the bare listener before it joins the list, so it learns where the
        // app currently is.
        dispatchCurrent(listener);
        // Stored wrapped in GuardedCallback with the shared StateCache, and the loops below call
        // the wrapper.
        this.listeners.add(new GuardedCallback(this.settings, listener));
    }

    /**
     * With flag zero, maps AppState to the call a listener would already have had: RESUMED gives
     * onReturnFromBackground, LAUNCHED gives onForeground and BACKGROUNDED gives onBackground;
     * INITIAL, or no live activity, gives nothing.
     */
    private void dispatchCurrent(LifecycleListener listener) {
        int flag = ActivityLifecycleTracker.flag;
        Activity activity = this.currentActivity.get();
        if (activity != null) {
            notifyForeground: {
                switch (this.appState) {
                    case RESUMED:
                        listener.onReturnFromBackground(activity);
                        if (flag != 0) break;
                        return;
                    case BACKGROUNDED:
                        break;
                    case LAUNCHED:
                        break notifyForeground;
                    default:
                        return;
                }
                listener.onBackground();
                if (flag == 0) return;
            }
            listener.onForeground(activity);
        }
    }

    /**
     * Run by BackgroundTransition when the timer fires; the state check and the move to STOPPED
     * happen under the monitor, and the listener calls happen after it is released.
     */
    final void enterBackground() {
        int flag = ActivityLifecycleTracker.flag;
        boolean doNotify;
        synchronized (this) {
            // A start between the stop and the timer run sets the state to STARTED, so a late run
            // ends here with nothing announced.
            if (this.state == LifecycleState.STOPPING) {
                this.state = LifecycleState.STOPPED;
                doNotify = true;
                if (flag != 0) {
                    doNotify = false;
                }
            } else {
                doNotify = false;
            }
        }
        if (doNotify) {
            this.appState = AppState.BACKGROUNDED;

            for (LifecycleListener listener : this.listeners) {
                listener.onBackground();
                if (flag != 0) break;
            }
        }
    }

    /**
     * Called when the last started activity stops: it moves to STOPPING and either runs the
     * transition at once or passes 600 to scheduleBefore. A second call while STOPPING or STOPPED
     * only logs a warning, so the timer is not armed twice.
     */
    private synchronized void scheduleBackgroundTimeout(boolean immediately) {
        if (this.state != LifecycleState.STOPPING && this.state != LifecycleState.STOPPED) {
            this.state = LifecycleState.STOPPING;
            if (immediately) {
                this.timer.runNow();
                if (ActivityLifecycleTracker.flag == 0) {
                    return;
                }
            }
            this.timer.scheduleBefore(600L);
            return;
        }
        Logger.logTaggedWarning(ActivityLifecycleTracker.tag, ActivityLifecycleTracker.strings[3]);
    }

    /**
     * With flag zero: from NOT_STARTED it announces onForeground with LAUNCHED, and from STOPPED
     * it announces onReturnFromBackground with RESUMED. From STOPPING it only moves back to
     * STARTED, and from STARTED it logs a warning and changes nothing.
     */
    private void onActivityResumed(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        boolean schedule = false;
        boolean resumed = false;
        synchronized (this) {
            update: {
                firstStart: {
                    fromBackground: {
                        switch (this.state) {
                            case STARTED:
                                Logger.logUnrecordedWarning(ActivityLifecycleTracker.tag, ActivityLifecycleTracker.strings[0]);
                                if (flag != 0) break;
                                break update;
                            case STOPPING:
                                break;
                            case STOPPED:
                                break fromBackground;
                            case NOT_STARTED:
                                break firstStart;
                            default:
                                break update;
                        }
                        // Return within the grace period: no event is sent, and the pending
                        // enterBackground will find STARTED and do nothing.
                        this.state = LifecycleState.STARTED;
                        if (flag == 0) break update;
                    }
                    this.state = LifecycleState.STARTED;
                    schedule = true;
                    resumed = true;
                    if (flag == 0) break update;
                }
                this.state = LifecycleState.STARTED;
                schedule = true;
            }
        }

        // Listeners are told only after the monitor is released; currentActivity is replaced so
        // later replays pass this activity.
        if (schedule) {
            this.appState = resumed ? AppState.RESUMED : AppState.LAUNCHED;
            this.currentActivity = new WeakReference<>(activity);

            for (LifecycleListener listener : this.listeners) {
                if (resumed) {
                    listener.onReturnFromBackground(activity);
                    if (flag == 0) continue;
                }
                listener.onForeground(activity);
                if (flag != 0) break;
            }
        }
    }

    /**
     * Scans the current thread's stack for a frame whose class and method names equal strings[1]
     * and strings[2], returning true at the first match and false if there is none.
     */
    final boolean isCalledFromLifecycle() {
        int flag = ActivityLifecycleTracker.flag;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int n = stackTrace.length;
        int i = 0;
        while (i < n) {
            final StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getClassName().equals(ActivityLifecycleTracker.strings[1])
                    && stackTraceElement.getMethodName().equals(ActivityLifecycleTracker.strings[2])) {
                return true;
            }
            ++i;
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * The emptiness check and the add share one lock, so only the start that takes the set from
     * empty to one entry reaches onActivityResumed. Example: A starts (set empty, fires), then B
     * starts (set holds A, nothing).
     */
    private void trackStarted(Activity activity) {
        boolean flag;
        synchronized (this) {
            flag = this.startedActivities.isEmpty();
            this.startedActivities.add(activity);
        }
        if (flag) {
            this.onActivityResumed(activity);
        }
    }

    /**
     * Records stopped activities; unmarkStopped drops them again on a later start or on destroy.
     */
    private synchronized void markStopped(Activity activity) {
        this.stoppedActivities.add(activity);
    }

    final synchronized void unmarkStopped(Activity activity) {
        this.stoppedActivities.remove(activity);
    }


    // Runs the background transition once the stop timeout has passed.
    static final class BackgroundTransition extends BaseTask {
        private final ActivityLifecycleTracker tracker;

        BackgroundTransition(ActivityLifecycleTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void run() {
            tracker.enterBackground();
        }
    }

    // Feeds the Android activity callbacks into the tracker.
    static final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        private final ActivityLifecycleTracker tracker;

        ActivityCallbacks(ActivityLifecycleTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Clears any stopped mark before the start is counted.
            tracker.unmarkStopped(activity);
            tracker.trackStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            tracker.markStopped(activity);
            boolean last;
            synchronized (tracker) {
                // Only a stop that removes a tracked activity and leaves the set empty arms the
                // timer. Example: when one activity stops and another starts before the timer
                // runs, the state goes STOPPING and then back to STARTED with no listener call.
                last = tracker.startedActivities.remove(activity) && tracker.startedActivities.isEmpty();
            }
            if (last) {
                // a finishing last activity means the app is being left, so no grace period
                tracker.scheduleBackgroundTimeout(activity.isFinishing());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            tracker.unmarkStopped(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // only starts and stops move the app state
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // only starts and stops move the app state
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // only starts and stops move the app state
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // only starts and stops move the app state
        }
    }

    static {
        // Decodes the XOR-obfuscated strings.
        final String[] decode = new String[4];
        final String[] encoded = {"", "", "", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 90;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ key);
            }
            // Interned, so equal strings share the pooled instance.
            decode[n] = new String(charArray).intern();
        }
        // Index 0 is the repeated-start warning, 1 and 2 are the class and method names matched in
        // isCalledFromLifecycle, and 3 is the repeated-stop warning.
        strings = decode;
        // Log tag for the warnings above.
        tag = ActivityLifecycleTracker.class.getSimpleName();
    }

    /**
     * Several methods here copy it into a local first; the paths described in these comments are
     * the ones taken when it is zero.
     */
    public static int flag;
}

/*
 * Reports an activity's screen state. For a tracked activity it resumes hooks, records the built
 * state as an event and shows it over the activity's root view. Otherwise it suspends hooks,
 * records a fallback state and shows no state over the root.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStateCallback extends NamedComponent {
    final ActivityTracker tracker;

    ActivityStateCallback(ActivityTracker activityTracker) {
        super();
        this.tracker = activityTracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (this.tracker.isTracked(activity)) {
            HookRegistry.resumeHooks();
            // buildState is called twice, once for the recorded event and once for showScreen.
            this.tracker.listener.record(this.tracker.buildState(activity).toEvent());
            this.tracker.showScreen(this.tracker.buildState(activity), ViewUtils.findRoot(activity));
            // A nonzero flag lets a tracked activity fall through to the fallback steps below as
            // well.
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        HookRegistry.suspendHooks();
        this.tracker.listener.record(this.tracker.buildFallbackState(activity));
        this.tracker.showScreen(null, ViewUtils.findRoot(activity));
    }
}

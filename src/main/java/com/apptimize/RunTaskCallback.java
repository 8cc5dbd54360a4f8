/*
 * Runs a stored task when called with an activity, and brackets the run with begin and end on the
 * log sink when a sink is set.
 */
package com.apptimize;

import android.app.Activity;

class RunTaskCallback extends NamedComponent {
    final BaseTask runnable;
    final ActivityTracker tracker;

    RunTaskCallback(ActivityTracker activityTracker, BaseTask runnable) {
        super();
        this.tracker = activityTracker;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (LogWriter.sink != null) {
                LogWriter.sink.begin(runnable);
            }
            runnable.run();
        } finally {
            if (LogWriter.sink != null) {
                LogWriter.sink.end();
            }
        }
    }
}

package com.apptimize;

import android.app.Activity;

class RunTaskCallback extends NamedComponent {
    final BaseTask val$runnable;
    final ActivityTracker this$0;

    RunTaskCallback(ActivityTracker activityTracker, BaseTask runnable) {
        super();
        this.this$0 = activityTracker;
        this.val$runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (LogWriter.sink != null) {
                LogWriter.sink.begin(val$runnable);
            }
            val$runnable.run();
        } finally {
            if (LogWriter.sink != null) {
                LogWriter.sink.end();
            }
        }
    }
}

/*
 * Passes each activity it receives to the resume task's tracker through onResumed.
 */
package com.apptimize;

import android.app.Activity;

class ResumeCallback extends NamedComponent {
    final ResumeTask task;

    ResumeCallback(ResumeTask resumeTask) {
        super();
        this.task = resumeTask;
    }

    @Override
    public void onActivity(Activity activity) {
        task.tracker.onResumed(activity);
    }
}

package com.apptimize;

import android.app.Activity;

class ResumeCallback extends NamedComponent {
    final ResumeTask this$1;

    ResumeCallback(ResumeTask resumeTask) {
        super();
        this.this$1 = resumeTask;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityTracker.access$000(this.this$1.this$0, activity);
    }
}

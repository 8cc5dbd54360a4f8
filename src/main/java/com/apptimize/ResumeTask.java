package com.apptimize;

// Runs the resume step again for the activity in front, from any thread.
class ResumeTask extends BaseTask {
    final ActivityTracker this$0;

    ResumeTask(ActivityTracker tracker) {
        this.this$0 = tracker;
    }

    @Override
    public void run() {
        this$0.post(new ResumeCallback(this));
    }
}

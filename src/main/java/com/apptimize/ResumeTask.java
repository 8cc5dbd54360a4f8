/*
 * A task that only posts a ResumeCallback to the tracker, so the resume work itself runs wherever
 * tracker.post sends it.
 */
package com.apptimize;

// Runs the resume step again for the activity in front, from any thread.
class ResumeTask extends BaseTask {
    final ActivityTracker tracker;

    ResumeTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.post(new ResumeCallback(this));
    }
}

/*
 * Activity callback that passes each Activity it receives to the resume method of the tracker it
 * was built with.
 */
package com.apptimize;

import android.app.Activity;

class ResumeActivityCallback extends NamedComponent {
    final ActivityTracker observer;

    ResumeActivityCallback(ActivityTracker observer) {
        this.observer = observer;
    }

    @Override
    public void onActivity(Activity activity) {
        observer.resume(activity);
    }
}

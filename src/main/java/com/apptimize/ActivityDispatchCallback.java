/*
 * Activity callback that passes each Activity it receives to the dispatch method of the tracker it
 * was built with.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDispatchCallback extends NamedComponent {
    final ActivityTracker observer;

    ActivityDispatchCallback(ActivityTracker observer) {
        this.observer = observer;
    }

    @Override
    public void onActivity(Activity activity) {
        observer.dispatch(activity);
    }
}

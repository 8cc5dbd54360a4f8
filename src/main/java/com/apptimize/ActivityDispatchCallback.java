package com.apptimize;

import android.app.Activity;

class ActivityDispatchCallback extends NamedComponent {
    final ActivityObserver observer;

    ActivityDispatchCallback(ActivityObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onActivity(Activity activity) {
        observer.dispatch(activity);
    }
}

package com.apptimize;

import android.app.Activity;

class ResumeActivityCallback extends NamedComponent {
    final ActivityObserver observer;

    ResumeActivityCallback(ActivityObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onActivity(Activity activity) {
        observer.resume(activity);
    }
}

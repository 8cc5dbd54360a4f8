package com.apptimize;

import android.app.Activity;

class ForegroundListener implements AppStateListener {

    @Override
    public void onAppForeground() {
        reporter.setPaused(true);
    }

    @Override
    public void onActivityStopped(Activity instance) {
        reporter.setPaused(false);
    }

    @Override
    public void onActivityPaused(Activity instance) {
        onActivityStopped(instance);
    }

    private ForegroundListener(StateReporter reporter) {
        this.reporter = reporter;
    }

    ForegroundListener(StateReporter reporter, StateReporterAccess access) {
        this(reporter);
    }

    final StateReporter reporter;
}

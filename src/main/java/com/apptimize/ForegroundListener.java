/*
 * Pauses the VariantStateHolder when the app goes to the background and unpauses it on foreground;
 * a return from the background is handled exactly like a foreground event.
 */
package com.apptimize;

import android.app.Activity;

class ForegroundListener implements LifecycleListener {

    @Override
    public void onBackground() {
        reporter.setPaused(true);
    }

    @Override
    public void onForeground(Activity instance) {
        reporter.setPaused(false);
    }

    @Override
    public void onReturnFromBackground(Activity instance) {
        onForeground(instance);
    }

    private ForegroundListener(VariantStateHolder reporter) {
        this.reporter = reporter;
    }

    ForegroundListener(VariantStateHolder reporter, StateReporterAccess access) {
        this(reporter);
    }

    final VariantStateHolder reporter;
}

/*
 * Lifecycle listener that works through an ActivityTracker. On coming to the foreground or
 * returning from the background, it posts an ActivityForwarder to the tracker; on going to the
 * background, it tells the tracker to hide the screen.
 */
package com.apptimize;

import android.app.Activity;

// Records the screen in front again whenever the app comes to the foreground.
class LifecycleMonitor implements LifecycleListener {
    final ActivityTracker owner;

    LifecycleMonitor(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onForeground(Activity activity) {
        owner.post(new ActivityForwarder(this));
    }

    @Override
    public void onReturnFromBackground(Activity activity) {
        // A return from the background is treated exactly as a first foreground.
        onForeground(activity);
    }

    @Override
    public void onBackground() {
        owner.hideScreen();
    }
}

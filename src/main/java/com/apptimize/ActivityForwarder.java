/*
 * Forwards each activity it is told about to the owner of the LifecycleMonitor it was built with,
 * through that owner's dispatch method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends NamedComponent {
    final LifecycleMonitor outer;

    ActivityForwarder(LifecycleMonitor outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity instance) {
        outer.owner.dispatch(instance);
    }
}

/*
 * Task that asks the tracker to restore its recorded originals for every property except those its
 * current state applied.
 */
package com.apptimize;

import android.view.View;

// After a state is applied: puts back the original values of the properties the state no longer sets.
class StateRefreshTask extends BaseTask {
    final ViewTracker tracker;
    final View view;

    StateRefreshTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        tracker.applyOverridesExcept(tracker.state.getAppliedSpecs());
    }
}

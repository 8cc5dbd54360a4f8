package com.apptimize;

import android.view.View;

// After a state is applied: puts back the original values of the properties the state no longer sets.
class StateRefreshTask extends BaseTask {
    final ViewTracker outer;
    final View view;

    StateRefreshTask(ViewTracker tracker, View view) {
        this.outer = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        ViewTracker.access$000(outer, outer.state.getAppliedSpecs());
    }
}

/*
 * Observer contract for state changes, parent-to-child snapshot transitions with a reason, and
 * resets.
 */
package com.apptimize;

public interface TrackingListener {
    void onStateChanged(boolean fromInside, ExperimentSet items);
    void onTransition(StateSnapshot parent, StateSnapshot child, SnapshotChangeReason reason);
    void onReset();
}

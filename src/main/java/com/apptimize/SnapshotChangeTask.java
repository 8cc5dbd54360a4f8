/*
 * Task that, when run, reports one snapshot transition and its reason to every listener registered
 * on the StateManager. The listeners are called in the order manager.listeners iterates them.
 */
package com.apptimize;

class SnapshotChangeTask extends BaseTask {
    private final StateManager manager;
    private final StateSnapshot oldSnapshot;
    private final StateSnapshot newSnapshot;
    private final SnapshotChangeReason reason;

    SnapshotChangeTask(StateManager manager, StateSnapshot oldSnapshot, StateSnapshot newSnapshot, SnapshotChangeReason reason) {
        this.manager = manager;
        this.oldSnapshot = oldSnapshot;
        this.newSnapshot = newSnapshot;
        this.reason = reason;
    }

    @Override
    public void run() {
        for (TrackingListener listener : manager.listeners) {
            listener.onTransition(oldSnapshot, newSnapshot, reason);
        }
    }
}

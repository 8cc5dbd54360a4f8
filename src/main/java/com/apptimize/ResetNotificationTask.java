/*
 * A task that calls onReset on each listener registered with the StateManager, in the order of its
 * listeners collection.
 */
package com.apptimize;

class ResetNotificationTask extends BaseTask {
    private final StateManager manager;

    ResetNotificationTask(StateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (TrackingListener listener : manager.listeners) {
            listener.onReset();
        }
    }
}

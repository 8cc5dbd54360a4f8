/*
 * Calls onStateChanged on the state listeners of the data store reached through its
 * HookDispatchTask, stopping after the first listener when BuildConfig.branchFlag is nonzero.
 */
package com.apptimize;

import java.util.Iterator;

class HookListenersTask extends BaseTask {
    final HookDispatchTask dispatchTask;

    HookListenersTask(HookDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        int flag = BuildConfig.branchFlag;
        Iterator iterator = dispatchTask.dataStore.stateListeners.iterator();
        while (iterator.hasNext()) {
            DataStore.StateListener listener = (DataStore.StateListener) iterator.next();
            // Null is passed as the state argument for every call made here.
            listener.onStateChanged(null);

            if (flag != 0) {
                break;
            }
        }
    }
}

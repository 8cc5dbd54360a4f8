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
            StateListener listener = (StateListener) iterator.next();
            listener.onStateChanged();

            if (flag != 0) {
                break;
            }
        }
    }
}

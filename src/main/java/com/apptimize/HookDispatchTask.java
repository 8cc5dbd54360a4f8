/*
 * Posts a new HookListenersTask wrapping itself to HookDispatcher under DataStore.TAG, which
 * defers the listener calls to that dispatcher.
 */
package com.apptimize;

class HookDispatchTask extends BaseTask {
    final DataStore dataStore;

    HookDispatchTask(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void run() {
        HookDispatcher.post(DataStore.TAG, new HookListenersTask(this));
    }
}

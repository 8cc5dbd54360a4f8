/*
 * Forwards a component-set change to DataStore.notifySettingChanged, passing the set's name as the
 * setting name.
 */
package com.apptimize;

/** Re-evaluates the experiments when a component set changes. */
class ComponentChangeListener {
    final DataStore dataStore;

    ComponentChangeListener(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    void onComponentsChanged(String setName) {
        dataStore.notifySettingChanged(setName);
    }
}

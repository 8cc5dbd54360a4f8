/*
 * A callback object with no state; its constructor keeps nothing of the data store it receives.
 */
package com.apptimize;

/** Handed to a pending-count source by DataStore.registerCallback; no source reports counts through it. */
class PendingCountCallback {
    PendingCountCallback(DataStore dataStore) {
    }
}

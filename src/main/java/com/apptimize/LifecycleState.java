/*
 * Four app lifecycle states, from not started to stopped.
 */
package com.apptimize;

// Whether any activity of the app is started, or the app is on its way to (or in) the background.
enum LifecycleState {
    NOT_STARTED,
    STARTED,
    STOPPING,
    STOPPED
}

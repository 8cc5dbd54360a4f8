/*
 * Lifecycle states of the app as last reported to listeners, starting at INITIAL.
 */
package com.apptimize;

// The last app state sent to lifecycle listeners.
enum AppState {
    INITIAL,
    LAUNCHED,
    RESUMED,
    BACKGROUNDED
}

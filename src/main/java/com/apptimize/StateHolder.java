/*
 * Holds a task and its owning error reporter, with an enabled flag starting false.
 */
package com.apptimize;

class StateHolder {
    BaseTask target;
    boolean enabled;

    final ErrorReporter owner;

    StateHolder(ErrorReporter errorReporter, BaseTask state) {
        this.owner = errorReporter;
        this.enabled = false;
        this.target = state;
    }
}

package com.apptimize;

class StateHolder {
    SdkState target;
    boolean enabled;

    final ErrorReporter owner;

    StateHolder(ErrorReporter errorReporter, SdkState state) {
        this.owner = errorReporter;
        this.enabled = false;
        this.target = state;
    }
}

package com.apptimize;

public interface TrackingListener {
    void onStateChanged(boolean fromInside, ExperimentSet items);
    void onTransition(Snapshot parent, Snapshot child, TransitionReason reason);
    void onReset();
}

package com.apptimize;

/**
 * Asks the other processes (the service process) to run one of the owner's registered methods.
 */
class RemoteSender {
    private final Stopwatch owner;
    private final EventTracker tracker;

    RemoteSender(Stopwatch owner, EventTracker tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    void send(String name, Object... args) {
        tracker.invoke(name, owner.getElapsed(), args);
    }
}

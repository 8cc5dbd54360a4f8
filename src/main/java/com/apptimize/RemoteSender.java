/*
 * Forwards a method name and its arguments to the EventTracker, adding the checksum that the
 * tracker's owner reports at send time.
 */
package com.apptimize;

/**
 * Asks the other processes (the service process) to run one of the owner's registered methods.
 */
class RemoteSender {
    private final EventTracker tracker;

    RemoteSender(EventTracker tracker) {
        this.tracker = tracker;
    }

    void send(String name, Object... args) {
        tracker.invoke(name, tracker.getOwner().getChecksum(), args);
    }
}

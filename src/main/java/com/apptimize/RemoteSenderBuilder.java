/*
 * Collects name-to-Method registrations on an EventTrackerBuilder for the owner; build then wraps
 * the tracker built with the service manager in a RemoteSender.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds a RemoteSender for the named methods of an owner.
 */
class RemoteSenderBuilder {
    private final EventTrackerBuilder tracker;

    RemoteSenderBuilder(SyncedState owner) {
        this.tracker = new EventTrackerBuilder(owner);
    }

    RemoteSenderBuilder register(String name, Method method) {
        tracker.register(name, method);
        // Returns this so that registrations can be chained before build.
        return this;
    }

    RemoteSender build(ServiceManager manager) {
        return new RemoteSender(tracker.build(manager));
    }
}

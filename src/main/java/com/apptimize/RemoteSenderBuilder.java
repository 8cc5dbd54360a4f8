package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds a RemoteSender for the named methods of an owner.
 */
class RemoteSenderBuilder {
    private final Stopwatch owner;
    private final EventTrackerBuilder tracker;

    RemoteSenderBuilder(Stopwatch owner) {
        this.owner = owner;
        this.tracker = new EventTrackerBuilder(owner);
    }

    RemoteSenderBuilder register(String name, Method method) {
        tracker.register(name, method);
        return this;
    }

    RemoteSender build(ServiceManager manager) {
        return new RemoteSender(owner, tracker.build(manager));
    }
}

/*
 * Collects name-to-method pairs and passes them to a new EventTracker, which copies them.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the named methods of an owner that other processes may call, then builds its EventTracker.
 */
class EventTrackerBuilder {
    private final SyncedState owner;
    private final Map<String, Method> methods = new HashMap<>();

    EventTrackerBuilder(SyncedState owner) {
        this.owner = owner;
    }

    EventTrackerBuilder register(String name, Method method) {
        // Made accessible here so replay can invoke private owner methods; a repeated name
        // replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    EventTracker build(ServiceManager manager) {
        return new EventTracker(owner, methods, manager);
    }
}

/*
 * Gathers name-to-method pairs for an owner and hands them to a new EventCounter.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds an EventCounter for the named count-change methods of an owner. */
class EventCounterBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<>();

    EventCounterBuilder(Object owner) {
        this.owner = owner;
    }

    EventCounterBuilder withMethod(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    EventCounter build(ServiceManager manager) {
        // The counter gets this builder's own map, not a copy, so methods added after build still
        // reach it.
        return new EventCounter(owner, methods, manager);
    }
}

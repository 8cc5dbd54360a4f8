/*
 * Forwards a named count change with its delta to ServiceManager.sendEvent, tagged with the
 * owner's class name; the method map only serves a registration check.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** Sends count changes of an owner to the SDK's other process, where the named method applies them. */
class EventCounter {
    private final Object owner;
    private final Map<String, Method> methods;
    private final ServiceManager manager;

    EventCounter(Object owner, Map<String, Method> methods, ServiceManager manager) {
        this.owner = owner;
        this.methods = methods;
        this.manager = manager;
    }

    void post(String name, Integer delta) {
        // An unregistered name is only logged at debug level; the change is still sent.
        if (!methods.containsKey(name)) {
            Logger.logDebug(owner.getClass().getSimpleName(), "Counter method not registered: " + name);
        }
        manager.sendEvent(owner.getClass().getName(), name, delta, new Object[]{delta});
    }
}

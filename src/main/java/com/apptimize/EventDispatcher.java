/*
 * Builds attribute maps for SDK diagnostics and passes them with a priority to whatever sink is
 * set; report fills in exception details, and the other entry points pass their maps as given.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Reports the SDK's own diagnostic events (errors, mismatches) to a sink; without a sink they are dropped.
public class EventDispatcher {
    public interface Sink {
        void onEvent(EventPriority priority, Map<String, Object> attributes);
    }

    /**
     * Volatile so a sink set on one thread is seen by reporting threads without locking.
     */
    private volatile Sink sink;

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void report(EventPriority priority, Throwable t) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("exception", t.getClass().getName());
        attributes.put("message", t.getMessage());
        attributes.put("stack", Logger.stackTraceOf(t));
        dispatch(priority, attributes);
    }

    public void dispatchWithoutAttributes(EventPriority priority) {
        dispatch(priority, new HashMap<String, Object>());
    }

    public void dispatch(EventPriority priority, Map<String, Object> attributes) {
        // Read once into a local so a concurrent setSink(null) between the check and the call
        // cannot cause a null dereference.
        Sink target = sink;
        if (target != null) {
            target.onEvent(priority, attributes);
        }
    }
}

package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Reports the SDK's own diagnostic events (errors, mismatches) to a sink, or keeps them until one takes them.
public class EventDispatcher {
    static final int MAX_KEPT = 100;

    public interface Sink {
        void onEvent(EventPriority priority, Map<String, Object> attributes);
    }

    private volatile Sink sink;
    private final List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();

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

    public void reportError(String errorCode, String details) {
        dispatch(EventPriority.ERROR, new ErrorDetailsMap(this, errorCode, details));
    }

    public void dispatchWithoutAttributes(EventPriority priority) {
        dispatch(priority, new HashMap<String, Object>());
    }

    public void dispatch(EventPriority priority, Map<String, Object> attributes) {
        Sink target = sink;
        if (target != null) {
            target.onEvent(priority, attributes);
            return;
        }
        Map<String, Object> event = new HashMap<String, Object>(attributes);
        event.put("priority", priority.name());
        event.put("time", System.currentTimeMillis());
        synchronized (kept) {
            if (kept.size() == MAX_KEPT) {
                kept.remove(0);
            }
            kept.add(event);
        }
    }

    // Hands over the events kept while no sink was set.
    public List<Map<String, Object>> takeEvents() {
        synchronized (kept) {
            List<Map<String, Object>> events = new ArrayList<Map<String, Object>>(kept);
            kept.clear();
            return events;
        }
    }
}

/*
 * Passes each visited Event's payload to the sink when enabled yields true, and always continues
 * traversal; enabled must be assigned before visiting.
 */
package com.apptimize;

class EventRecorder extends DefaultVisitor {
    private final EventSink sink;
    BooleanSource enabled;

    public EventRecorder(EventSink sink) {
        this.sink = sink;
    }

    @Override
    public boolean visit(Event event) {
        if (enabled.get().booleanValue()) {
            sink.record(event.getPayload());
        }

        return true;
    }
}

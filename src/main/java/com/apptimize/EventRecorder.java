package com.apptimize;

class EventRecorder extends DefaultVisitor {
    private final EventSink sink;
    private BooleanSource enabled;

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

    static BooleanSource _access$1702(EventRecorder recorder, BooleanSource enabled) {
        recorder.enabled = enabled;
        return enabled;
    }
}

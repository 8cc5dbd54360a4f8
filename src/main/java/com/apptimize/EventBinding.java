/*
 * Immutable pair of a trigger name and an event name; it holds the strings as given and checks
 * neither for null.
 */
package com.apptimize;

// An event bound to an interaction (trigger) of a view.
public class EventBinding {
    private final String trigger;
    private final String event;

    public EventBinding(String trigger, String event) {
        this.trigger = trigger;
        this.event = event;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getEvent() {
        return event;
    }
}

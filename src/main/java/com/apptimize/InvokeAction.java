/*
 * Holds the name of the event to fire when a change is applied; toString yields that name.
 */
package com.apptimize;

// A change action that fires an event when its change is applied to a view.
public class InvokeAction {
    private final String event;

    public InvokeAction(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return event;
    }
}

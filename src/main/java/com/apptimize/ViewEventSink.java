/*
 * Single callback through which named events are delivered as strings.
 */
package com.apptimize;

// Receives the events that applied view changes and view interactions fire.
public interface ViewEventSink {
    void dispatch(String eventName);
}

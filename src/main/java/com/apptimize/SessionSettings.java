/*
 * Immutable holder of the allowed event types and tracker names. The constructor copies both
 * collections and wraps the copies read-only, so later changes by the caller have no effect and
 * the getters can return the fields directly. A null argument throws NullPointerException during
 * the copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The session settings in force: which events are tracked and which external trackers get test assignments.
 */
public class SessionSettings {
    private final Set<TrackedEvent> allowedEventTypes;
    private final List<String> trackerNames;

    public SessionSettings(Set<TrackedEvent> allowedEventTypes, List<String> trackerNames) {
        this.allowedEventTypes = Collections.unmodifiableSet(new HashSet<>(allowedEventTypes));
        this.trackerNames = Collections.unmodifiableList(new ArrayList<>(trackerNames));
    }

    public Set<TrackedEvent> getAllowedEventTypes() {
        return allowedEventTypes;
    }

    public List<String> getTrackerNames() {
        return trackerNames;
    }
}

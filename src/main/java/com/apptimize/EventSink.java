/*
 * Accumulates ids in first-recorded order, ignoring nulls and repeats; getIds hands out a
 * read-only copy, so later records do not change an earlier result.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// Collects the participation ids reached during an allocation walk
public class EventSink {
    private final Set<Long> ids = new LinkedHashSet<>();

    public static EventSink create() {
        return new EventSink();
    }

    public void record(Long id) {
        if (id != null) {
            ids.add(id);
        }
    }

    public Set<Long> getIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }
}

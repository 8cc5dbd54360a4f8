/*
 * A leaf condition node holding a participation id; matching defers entirely to the visitor, which
 * decides whether the walk records it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// Participation marker: its id is recorded when the walk reaches it on an active path
public class Event implements ConditionNode {
    private final long id;

    public Event(long id) {
        this.id = id;
    }

    /**
     * The id boxed as Long, the form EventSink.record accepts.
     */
    public Long getPayload() {
        return id;
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return Collections.emptyList();
    }
}

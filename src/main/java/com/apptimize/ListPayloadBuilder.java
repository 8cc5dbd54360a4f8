/*
 * Base builder for list payloads. T is the concrete builder's own type. It collects ExperimentRule
 * items and builds a ListPayload from itself.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListPayloadBuilder<T extends ListPayloadBuilder<T>> extends PayloadBuilder<T> {
    private final List<ExperimentRule> items = new ArrayList<>();

    protected ListPayloadBuilder(PayloadType type) {
        super(type);
    }

    public Collection<ExperimentRule> getItems() {
        // Returns the live list, so callers add items through it before build.
        return items;
    }

    @Override
    public Payload build() {
        return new ListPayload(this);
    }
}

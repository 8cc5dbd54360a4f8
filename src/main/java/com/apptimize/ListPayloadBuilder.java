package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListPayloadBuilder<T extends ListPayloadBuilder<T>> extends PayloadBuilder<T> {
    private final List<ExperimentRule> items = new ArrayList<>();

    protected ListPayloadBuilder(PayloadType type) {
        super(type);
    }

    public T addItem(ExperimentRule item) {
        items.add(item);
        return self();
    }

    public Collection<ExperimentRule> getItems() {
        return items;
    }

    protected abstract T self();

    @Override
    public Payload build() {
        return new ListPayload(this);
    }
}

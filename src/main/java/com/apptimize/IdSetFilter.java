package com.apptimize;

import java.util.Set;

public class IdSetFilter extends ValueStack<IdentifiedNode, Boolean> {

    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(IdentifiedNode.class, false);

        this.ids = ids;
    }

    public boolean getValue() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean convert(IdentifiedNode ranger) {
        return ids.contains(ranger.getId());
    }
}

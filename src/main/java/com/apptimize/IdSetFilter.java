package com.apptimize;

import java.util.Set;

public class IdSetFilter extends ValueStack<Variant2, Boolean> {

    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(Variant2.class, false);

        this.ids = ids;
    }

    public boolean getValue() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean convert(Variant2 ranger) {
        return ids.contains(ranger.getId());
    }
}

/*
 * Tracks whether the innermost TestVariant condition being visited has an id in a fixed set, using
 * the ValueStack push and pop cycle.
 */
package com.apptimize;

import java.util.Set;

public class IdSetFilter extends ValueStack<TestVariant, Boolean> {

    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        // False is the base value, so getValue reports false until a TestVariant is pushed.
        super(TestVariant.class, false);

        this.ids = ids;
    }

    public boolean getValue() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean convert(TestVariant variant) {
        return ids.contains(variant.getId());
    }
}

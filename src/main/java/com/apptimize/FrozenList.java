/*
 * A read-only List over a private ArrayList copy: copyOf snapshots the source so later changes to
 * it don't show, and AbstractList makes every mutator throw UnsupportedOperationException.
 */
package com.apptimize;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * An unmodifiable copy of a list, taken at one moment.
 */
public final class FrozenList<T> extends AbstractList<T> {
    private final List<T> items;

    private FrozenList(List<T> items) {
        this.items = items;
    }

    public static <T> FrozenList<T> copyOf(List<T> list) {
        return new FrozenList<>(new ArrayList<>(list));
    }

    // The list without its first element.
    public FrozenList<T> rest() {
        // Needs at least one element; it wraps a subList view, so the result shares the snapshot
        // instead of copying it, and a one-element list gives an empty one.
        return new FrozenList<>(items.subList(1, items.size()));
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

/*
 * Resolves a Method from its MethodLookup on first use and keeps it.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A method found once, on first use.
public final class MethodRef {
    private final MethodLookup lookup;
    private Method method;

    MethodRef(MethodLookup lookup) {
        this.lookup = lookup;
    }

    public synchronized Method getMethod() throws NoSuchMethodException {
        // Synchronized so the lookup runs once; a failed lookup stores nothing and is retried on
        // the next call.
        if (method == null) {
            method = lookup.find();
        }
        return method;
    }
}

/*
 * Immutable value key holding the same four inputs as MethodLookup. name and receiver must be
 * non-null, while a null argument type or argumentId is compared as a value, so two lookups by
 * parameter count compare equal. hashCode() hashes the same four fields, so equal keys share a
 * bucket.
 */
package com.apptimize;

import java.util.Objects;

// Cache key of a method lookup.
final class MethodKey {
    private final String name;
    private final Class<?> receiver;
    private final Class<?> argument;
    private final Integer argumentId;

    MethodKey(String name, Class<?> receiver, Class<?> argument, Integer argumentId) {
        this.name = name;
        this.receiver = receiver;
        this.argument = argument;
        this.argumentId = argumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey) o;
        return name.equals(other.name) && receiver.equals(other.receiver)
                && Objects.equals(argument, other.argument) && Objects.equals(argumentId, other.argumentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, receiver, argument, argumentId);
    }
}

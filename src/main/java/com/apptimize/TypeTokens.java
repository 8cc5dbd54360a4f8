/*
 * Wraps a Class object as a typed token; the protected constructor lets subclasses such as
 * ValueHandler fix the class.
 */
package com.apptimize;

// The value type of a property.
public class TypeTokens<V> {
    private final Class<V> rawClass;

    protected TypeTokens(Class<V> rawClass) {
        this.rawClass = rawClass;
    }

    public static <V> TypeTokens<V> of(Class<V> rawClass) {
        return new TypeTokens<V>(rawClass);
    }

    public Class<V> getRawClass() {
        return rawClass;
    }
}

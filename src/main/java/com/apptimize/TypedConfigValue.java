/*
 * Adds a type name string to a ConfigValue.
 */
package com.apptimize;

/** A ConfigNode value that names its property type; getDeclaredType is the class of its JSON value. */
public class TypedConfigValue extends ConfigValue {
    private final String typeName;

    public TypedConfigValue(String name, String typeName, Object value) {
        super(name, value);
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Class<?> getDeclaredType() {
        // Requires a non-null value, since a null value throws NullPointerException. For example,
        // a String value gives String.class.
        return getValue().getClass();
    }
}

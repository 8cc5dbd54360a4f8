/*
 * An immutable pair of a name and a value of any type, set once in the constructor and read back
 * through its getters.
 */
package com.apptimize;

/** One named value of a ConfigNode. */
public class ConfigValue {
    private final String name;
    private final Object value;

    public ConfigValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

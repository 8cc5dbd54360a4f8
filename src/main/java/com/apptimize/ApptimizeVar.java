/*
 * Typed dynamic variable. The static factories build one for each supported type, pass it to
 * VariableRegistry and return what register gives back. Later, value() resolves the variable by
 * name through Apptimize.readValue and falls back to the stored default.
 */
package com.apptimize;

/**
 * A dynamic variable: a named value with a default, which an experiment variant can override.
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;

    ApptimizeVar(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return VariableRegistry.register(new ApptimizeVar<>(name, String.class, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return VariableRegistry.register(new ApptimizeVar<>(name, Integer.class, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return VariableRegistry.register(new ApptimizeVar<>(name, Double.class, defaultValue));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return VariableRegistry.register(new ApptimizeVar<>(name, Boolean.class, defaultValue));
    }

    // The variant's value (reading it records the test's run), or the default when no variant sets one.
    public synchronized T value() {
        Object variant = Apptimize.readValue(name);
        // Only the two numeric types are converted, so a Long read for an Integer variable is
        // narrowed: 5L gives 5, and a value outside int range wraps as intValue does.
        if (variant instanceof Number && (type == Integer.class || type == Double.class)) {
            // JSON numbers come as Integer, Long or Double, whatever the variable's number type
            variant = type == Integer.class ? (Object) ((Number) variant).intValue() : (Object) ((Number) variant).doubleValue();
        }
        // A null or mismatched value, such as a string read for a Boolean variable, fails
        // isInstance and yields the default.
        if (type.isInstance(variant)) {
            return type.cast(variant);
        }
        return defaultValue;
    }
}

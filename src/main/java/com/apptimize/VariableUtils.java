/*
 * Static accessors over ApptimizeVar's fields and current value.
 */
package com.apptimize;

// SDK-side access to the parts of an ApptimizeVar that the app does not see.
final class VariableUtils {
    private VariableUtils() {
    }

    static String getKey(ApptimizeVar<?> var) {
        return var.name;
    }

    // The value type, or null for an untyped variable.
    static Object getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String stringValue(ApptimizeVar<?> var) {
        // String.valueOf turns a null value into "null"; a value of 3 becomes "3".
        return String.valueOf(var.value());
    }

    static Object defaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }
}

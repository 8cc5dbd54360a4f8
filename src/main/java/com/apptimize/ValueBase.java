/*
 * An interface extending Element, with a helper that quotes names: abc becomes 'abc' and null
 * becomes 'null'.
 */
package com.apptimize;

/** A value an instant update or winner applies: a variable value or a config item. */
public interface ValueBase extends Element {
    /** The value name as shown in log lines. */
    static String formatName(String name) {
        return "'" + name + "'";
    }
}

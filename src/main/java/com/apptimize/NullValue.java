/*
 * Marker value for JSON null: all instances are equal and share hash code 0.
 */
package com.apptimize;

/** The property value standing for JSON null (no drawable). */
public class NullValue {
    @Override
    public boolean equals(Object other) {
        return other instanceof NullValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}

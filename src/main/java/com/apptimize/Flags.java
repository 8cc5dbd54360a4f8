/*
 * Wraps an int bit set; the only instance is STANDARD with no bits set, also reachable as
 * defaults.
 */
package com.apptimize;

// Flags of a property, reported with it to the visual editor.
public final class Flags {
    public static final Flags STANDARD = new Flags(0);
    public static final Flags defaults = STANDARD;

    final int bits;

    private Flags(int bits) {
        this.bits = bits;
    }
}

/*
 * Fixes TypeTokens to Integer.class through its protected constructor.
 */
package com.apptimize;

// The value type of integer properties.
class ValueHandler extends TypeTokens<Integer> {
    ValueHandler() {
        super(Integer.class);
    }
}

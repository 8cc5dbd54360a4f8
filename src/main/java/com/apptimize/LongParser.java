/*
 * Parses a string into a Long with Long.valueOf, which throws NumberFormatException for null or
 * non-numeric input.
 */
package com.apptimize;

final class LongParser implements ValueParser<Long> {
    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }

}

/*
 * Names condition operators and maps them to and from their lowercase wire names.
 */
package com.apptimize;

import java.util.Locale;

// Condition operators; toString() is the wire name
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
    LESS_THAN_OR_EQUAL, IS_TRUE, CONTAINS_MATCH, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNDEFINED,
    IS_DEFINED, VALUE_MISSING, VALUE_PRESENT, IS_KNOWN_KEY, IS_UNKNOWN_KEY, IS_KNOWN_OPERATOR, IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }

    /**
     * Case is ignored; null, unmatched names and "unknown" itself all yield UNKNOWN.
     */
    public static Operator fromString(String name) {
        if (name != null) {
            for (Operator operator : values()) {
                if (operator != UNKNOWN && operator.name().equalsIgnoreCase(name)) {
                    return operator;
                }
            }
        }
        return UNKNOWN;
    }
}

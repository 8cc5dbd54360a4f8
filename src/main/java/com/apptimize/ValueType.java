/*
 * Seven enum constants, from VALUE to INVALID, with no fields or behavior.
 */
package com.apptimize;

// The kind of value a condition compares against
public enum ValueType {
    VALUE, LIST, SET, MAP, LOGICAL, PROVIDER, INVALID
}

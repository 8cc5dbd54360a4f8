/*
 * Single-value enum; DEFAULT is the only trigger defined.
 */
package com.apptimize;

// When an operation is applied
public enum Trigger {
    DEFAULT
}

/*
 * An enum of two constants, DEFAULT and ALTERNATE, with no fields or behaviour.
 */
package com.apptimize;

// Selects which of the SDK's two databases an EventDatabase opens.
public enum DatabaseType {
    DEFAULT,
    ALTERNATE
}

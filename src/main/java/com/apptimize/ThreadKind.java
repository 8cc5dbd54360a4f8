/*
 * Two thread kinds, MAIN and LISTENER, as an enum with no behavior.
 */
package com.apptimize;

public enum ThreadKind {
    MAIN,
    LISTENER
}

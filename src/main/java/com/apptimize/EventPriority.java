/*
 * Priority labels passed with each diagnostic event to the dispatcher's sink.
 */
package com.apptimize;

public enum EventPriority {
    NORMAL,
    STATUS,
    SNAPSHOT,
    ERROR,
    WRONG_PROCESS,
    STORE_LOCK_FAILED
}

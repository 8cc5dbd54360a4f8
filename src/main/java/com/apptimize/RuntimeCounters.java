/*
 * Holds a single static int, mode, shared across the whole process.
 */
package com.apptimize;

final class RuntimeCounters {
    // Opaque flag: always 0.
    static int mode;
}

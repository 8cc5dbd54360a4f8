/*
 * Holds one static, process-wide flag that starts false.
 */
package com.apptimize;

// Logging setting: whether properties with unsupported drawables are logged.
class LogOptions {
    static boolean includeUnsupported = false;
}

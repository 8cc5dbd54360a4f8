/*
 * A non-final static field read directly by other classes; nothing here changes it.
 */
package com.apptimize;

// Opaque flow flag; always false.
final class FlowControl {
    static boolean stopEarly = false;
}

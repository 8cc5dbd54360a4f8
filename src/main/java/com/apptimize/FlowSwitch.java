/*
 * A mutable static field on a plain class; no method here assigns it.
 */
package com.apptimize;

// Opaque flag: always false.
class FlowSwitch {
    static boolean enabled = false;
}

/*
 * One package-visible static field and nothing else; no code here assigns it.
 */
package com.apptimize;

// Opaque flow flag; always false.
final class FlowFlags {
    static boolean toggled = false;
}

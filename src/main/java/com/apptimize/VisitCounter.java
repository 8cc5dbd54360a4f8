/*
 * Holds one static counter, count, in a class that cannot be instantiated.
 */
package com.apptimize;

// Opaque flag of the obfuscated control flow; always 0
final class VisitCounter {
    static int count = 0;

    private VisitCounter() {
    }
}

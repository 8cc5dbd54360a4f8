/*
 * A mutable static int with no methods around it; this class never writes it.
 */
package com.apptimize;

// Opaque flow counter: always 0.
class FlowCounter {
    static int count = 0;
}

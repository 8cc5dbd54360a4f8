/*
 * A static holder of four process-wide fields and a prefix map, which TrackedEvent.byPrefix builds
 * once when the class is first loaded.
 */
package com.apptimize;

import java.util.Map;

/** Opaque flags (always 0/false) and the event-type lookup by key prefix. */
final class RuntimeFlags {
    static int flag;
    static int counter;
    static boolean toggle;
    static boolean enabled;

    /** Event type by the one-character prefix of its metric key. */
    static final Map<String, TrackedEvent> eventTypesByPrefix = TrackedEvent.byPrefix();

    /**
     * The private constructor means only the static members are used.
     */
    private RuntimeFlags() {}
}

/*
 * Callbacks for each accessed test id and for each tracked event with its parameters.
 */
package com.apptimize;

import java.util.Map;

/** Told of value accesses and tracked events (e.g. by the live preview). */
interface ChangeListener {
    void onTestAccessed(long testId);

    void onEventTracked(String name, TrackedEvent type, Map<String, Object> params);
}

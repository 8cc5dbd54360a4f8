/*
 * Each implementation reports through isAvailable whether it can be used, and takes events as a
 * name with string parameters or metrics as a name with string values.
 */
package com.apptimize;

import java.util.Map;

/** A third-party analytics SDK that receives test assignments. */
public interface ExternalTracker {
    boolean isAvailable();

    String getName();

    void trackEvent(String eventName, Map<String, String> params);

    void trackMetrics(String eventName, String[] values);
}

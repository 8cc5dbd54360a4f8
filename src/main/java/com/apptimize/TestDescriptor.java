/*
 * An immutable triple of test id, variant id and phase, serialized into event reports.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A test the user is enrolled in, as reported with events: test, variant and phase. */
class TestDescriptor {
    final long testId;
    final long variantId;
    final long phase;

    TestDescriptor(long testId, long variantId, long phase) {
        this.testId = testId;
        this.variantId = variantId;
        this.phase = phase;
    }

    JSONObject toJson() throws JSONException {
        // Builds a new object on each call with three numeric keys; for example test 7, variant
        // 12, phase 2 gives {"testId":7,"variantId":12,"phase":2}.
        return new JSONObject().put("testId", testId).put("variantId", variantId).put("phase", phase);
    }
}

/*
 * Serializes a variant's added and removed entries into JSON arrays for a given evaluation
 * context.
 */
package com.apptimize;

import org.json.JSONArray;

public interface ChangeSerializer extends ObjectListSource {
    Long getVariantId();
    JSONArray serializeAdded(EvaluationContext state);
    JSONArray serializeRemoved(EvaluationContext state);
}

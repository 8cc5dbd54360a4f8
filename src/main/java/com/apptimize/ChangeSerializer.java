package com.apptimize;

import org.json.JSONArray;

public interface ChangeSerializer extends ObjectListSource {
    Long getTimestamp();
    JSONArray serializeAdded(EvaluationContext add);
    JSONArray serializeRemoved(EvaluationContext remove);
}

package com.apptimize;

import org.json.JSONArray;

public interface ChangeSerializer extends ObjectListSource {
    Long getTimestamp();
    JSONArray serializeAdded(ExperimentState add);
    JSONArray serializeRemoved(ExperimentState remove);
}

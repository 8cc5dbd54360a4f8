/*
 * Parses pushed JSON into a ServerConfig and walks its node tree once, at construction, to list
 * every ChangeSerializer node; failures surface as ConfigException or JSONException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A metadata document pushed by the dashboard for preview, with the change records found in its tree.
class EventsList {
    private final ServerConfig config;
    private final List<ChangeSerializer> records = new ArrayList<>();

    private EventsList(ServerConfig config) {
        this.config = config;
        collect(config, records);
    }

    static EventsList fromJson(JSONObject json, AppConfig appConfig) throws ConfigException, JSONException {
        try {
            return new EventsList(ServerConfig.fromJson(json, appConfig));
        } catch (EvaluationException e) {
            // Evaluation failures are rewrapped so callers handle one config error type.
            throw new ConfigException("pushed metadata cannot be evaluated", e);
        }
    }

    ServerConfig getConfig() {
        return config;
    }

    List<ChangeSerializer> getRecords() {
        // The internal list itself, not a copy.
        return records;
    }

    private static void collect(ConditionNode node, List<ChangeSerializer> out) {
        // Pre-order: a node is listed before its descendants, and children in getChildren order.
        if (node instanceof ChangeSerializer) {
            out.add((ChangeSerializer) node);
        }
        for (ConditionNode child : node.getChildren()) {
            collect(child, out);
        }
    }
}

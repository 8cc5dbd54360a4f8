/*
 * Per-variant tally that the SDK fills between uploads and then ships as JSON. It holds two
 * participation counters and, for each goal key, a running sum in values with a matching
 * occurrence count in counts. All mutators and toJson lock on the instance, and fromJson rebuilds
 * a fresh tally from the shape that toJson writes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was recorded for one variant since the last upload: participations and goal values.
 */
public class Assignment {
    private int participations;
    private int itemOnlyParticipations;
    private final Map<String, Double> values = new HashMap<>();
    /**
     * Every key in values also has a counts entry, because both record methods set one; toJson
     * relies on this when it unboxes the count.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    public static Assignment create() {
        return new Assignment();
    }

    // A participation in a variant whose operations only change config items.
    public synchronized void onItemOperationsOnly() {
        itemOnlyParticipations++;
    }

    public synchronized void onOtherOperations() {
        participations++;
    }

    // Records a value of a goal: values are summed and counted.
    public synchronized void recordDouble(String key, double value) {
        Double sum = values.get(key);
        values.put(key, sum == null ? value : sum + value);
        Integer count = counts.get(key);
        // Two recordDouble calls for revenue with 2.5 and then 1.5 leave value 4.0 and count 2.
        counts.put(key, count == null ? 1 : count + 1);
    }

    // Adds to a goal value without counting a new occurrence.
    public synchronized void updateDouble(String key, double delta) {
        Double sum = values.get(key);
        values.put(key, sum == null ? delta : sum + delta);
        // The first updateDouble for a key stores the delta with count 0. Later calls leave the
        // count alone, so 4.0 with count 2 plus a delta of 1.0 becomes 5.0 with count 2.
        if (!counts.containsKey(key)) {
            counts.put(key, 0);
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("participations", participations);
        json.put("itemOnlyParticipations", itemOnlyParticipations);
        JSONObject goals = new JSONObject();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            JSONObject goal = new JSONObject();
            goal.put("value", entry.getValue().doubleValue());
            goal.put("count", counts.get(entry.getKey()).intValue());
            goals.put(entry.getKey(), goal);
        }
        json.put("goals", goals);
        return json;
    }

    public static Assignment fromJson(JSONObject json) throws JSONException {
        Assignment assignment = new Assignment();
        // getInt and getJSONObject throw JSONException when a field is missing, so input that
        // lacks either counter or goals is rejected rather than defaulted.
        assignment.participations = json.getInt("participations");
        assignment.itemOnlyParticipations = json.getInt("itemOnlyParticipations");
        JSONObject goals = json.getJSONObject("goals");
        Iterator<String> keys = goals.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject goal = goals.getJSONObject(key);
            assignment.values.put(key, goal.getDouble("value"));
            assignment.counts.put(key, goal.getInt("count"));
        }
        return assignment;
    }
}

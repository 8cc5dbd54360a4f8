/*
 * A hierarchy-path step matched against other rules by a DefaultComparator and written as JSON for
 * session records; it is built from a view descriptor or from a loose map.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Describes one view of a hierarchy path: class name, name and position; null parts match anything
public class ExperimentRule {
    static final String CLASS = "class";
    static final String NAME = "name";
    static final String POSITION = "position";

    final String className;
    final String name;
    final Integer position;

    public ExperimentRule(ExperimentBuilder builder) {
        // Only the class name is kept, so viewClass must be non-null.
        this.className = builder.viewClass.getName();
        this.name = builder.name;
        this.position = builder.position;
    }

    public ExperimentRule(Map<String, ?> values) {
        Object cls = values.get(CLASS);
        Object nm = values.get(NAME);
        Object pos = values.get(POSITION);
        this.className = cls != null ? cls.toString() : null;
        this.name = nm != null ? nm.toString() : null;
        // Any Number is accepted and truncated, e.g. 2.9 becomes 2; a string like "2" gives null.
        this.position = pos instanceof Number ? Integer.valueOf(((Number) pos).intValue()) : null;
    }

    // >= 0 when this rule matches the other
    public int compare(ExperimentRule other, DefaultComparator comparator) {
        return comparator.compare(this, other);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CLASS, className);
        // JSONObject.put with a null value removes the key, so a null class or name is simply
        // absent.
        json.put(NAME, name);
        if (position != null) {
            json.put(POSITION, position.intValue());
        }
        return json;
    }

    public static JSONArray serialize(List<ExperimentRule> rules) throws JSONException {
        JSONArray array = new JSONArray();
        // Rule order is kept in the array.
        for (ExperimentRule rule : rules) {
            array.put(rule.toJson());
        }
        return array;
    }
}

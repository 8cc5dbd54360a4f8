/*
 * Collects named values in insertion order through a chainable put and renders them as one JSON
 * object string. Putting a name again overwrites its value but keeps its original position.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// What identifies a session in the debug diagnostic trail (Analytics): named values, written once.
public class SessionRecord {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public SessionRecord put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public String describe() {
        return new JSONObject(values).toString();
    }
}

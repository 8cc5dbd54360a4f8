/*
 * Contract for objects that render themselves as a single JSON object, possibly throwing
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An item that the debug diagnostic trail (Analytics.logArray) can write.
public interface LogItem {
    JSONObject toJson() throws JSONException;
}

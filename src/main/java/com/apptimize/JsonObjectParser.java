/*
 * Parses a string into a JSONObject; malformed input raises JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String source) throws JSONException {
        return new JSONObject(source);
    }
}

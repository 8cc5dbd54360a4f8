/*
 * Static converter that tries to read one JSON value from the text and falls back to the text
 * itself.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONTokener;

// Turns a parameter text into its JSON value (object, array, number, boolean); other text stays a string
public final class Codec {
    private Codec() {
    }

    public static Object convert(String text) {
        try {
            // For example, 42 gives Integer 42 and true gives Boolean.TRUE, while unparseable text
            // comes back unchanged through the catch.
            Object value = new JSONTokener(text).nextValue();
            return value != null ? value : text;
        } catch (JSONException e) {
            return text;
        }
    }
}

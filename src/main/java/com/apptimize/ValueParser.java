/*
 * One method from string to T; bad input surfaces as a JSONException.
 */
package com.apptimize;

import org.json.JSONException;

// Turns a stored string back into a typed value.
interface ValueParser<T> {
    T parse(String value) throws JSONException;
}

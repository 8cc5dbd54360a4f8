/*
 * Builds a small JSON description of a ViewGroup: its child count and the class name of its layout
 * params, or JSONObject.NULL when it has none.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDescriber {
    public static Object describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("childCount", group.getChildCount());
        json.put("layoutParams", group.getLayoutParams() == null ? JSONObject.NULL : group.getLayoutParams().getClass().getName());
        return json;
    }
}

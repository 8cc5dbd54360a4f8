/*
 * A JSONObject holding a view's horizontal and vertical scroll offsets, read once at construction,
 * with the view and its tracker kept alongside.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {
    final View view;
    final ViewTracker tracker;

    ScrollOffsetJson(ViewTracker tracker, View view) throws JSONException {
        this.tracker = tracker;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }

}

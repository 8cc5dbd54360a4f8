/*
 * Activity callback that, when run, applies the JSON data captured at construction to the given
 * activity through the session's manager.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataCallback extends NamedComponent {
    final WysiwygSession session;
    final JSONObject setWysiwygData;

    WysiwygDataCallback(WysiwygSession session, JSONObject setWysiwygData) {
        this.session = session;
        this.setWysiwygData = setWysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        session.manager.applyWysiwygData(activity, setWysiwygData);
    }
}

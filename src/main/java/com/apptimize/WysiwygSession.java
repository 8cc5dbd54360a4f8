/*
 * Hands the editor's data to the popup manager's tracker as a posted WysiwygDataCallback, so the
 * data is handled later and not during this call.
 */
package com.apptimize;

import org.json.JSONObject;

// The visual editor's session: applies the editor's data to the activity in front.
class WysiwygSession {
    final PopupManager manager;

    WysiwygSession(PopupManager manager) {
        this.manager = manager;
    }

    void onWysiwygData(JSONObject data) {
        manager.tracker.post(new WysiwygDataCallback(this, data));
    }
}

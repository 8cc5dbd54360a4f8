/*
 * Callback set for the editor's message kinds: one JSON handler per kind, plus refresh(), which
 * takes no message.
 */
package com.apptimize;

import org.json.JSONObject;

// Receiver of the dashboard's visual-editor messages.
public interface MessageHandler {
    void refresh();

    void handleCommand(JSONObject msg);

    void handleUpdate(JSONObject msg);

    void handleSelection(JSONObject msg);

    void handleResponse(JSONObject msg);

    void handleState(JSONObject msg);

    void handleEvent(JSONObject msg);
}

/*
 * Entry point for incoming editor messages; onMessage() does no work itself, only wraps each
 * message in a MessageDispatchTask for the manager's main-thread runner.
 */
package com.apptimize;

import org.json.JSONObject;

// Receives the visual editor's messages and handles them on the main thread.
class MessageListener {
    final ViewStyleManager manager;

    MessageListener(ViewStyleManager manager) {
        this.manager = manager;
    }

    void onMessage(JSONObject message) {
        manager.mainThread.runTask(new MessageDispatchTask(this, message));
    }
}

/*
 * Hands a JSON message to ViewStyleManager.handleMessage with the listener's manager, on whichever
 * thread runs this task.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseTask {
    final JSONObject message;
    final MessageListener outer;

    MessageDispatchTask(MessageListener listener, JSONObject message) {
        this.outer = listener;
        this.message = message;
    }

    @Override
    public void run() {
        ViewStyleManager.handleMessage(this.outer.manager, this.message);
    }
}

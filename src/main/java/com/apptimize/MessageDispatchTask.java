package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseTask {
    final JSONObject message;
    final MessageListener outer;

    MessageDispatchTask(MessageListener listener, JSONObject jSONObject) {
        this.outer = listener;
        this.message = jSONObject;
    }

    @Override
    public void run() {
        ViewStyleManager.handleMessage(this.outer.manager, this.message);
    }
}

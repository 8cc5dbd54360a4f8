/*
 * What a live dashboard connection asks of the app: the hello object it sends on connecting, and a
 * sink for each message received with the AppConfig in force.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// What the dashboard connection says about this device/app when it connects, and where received messages go.
public interface InfoSource {
    JSONObject getHelloMessage() throws JSONException;

    void onMessage(JSONObject msg, AppConfig config);
}

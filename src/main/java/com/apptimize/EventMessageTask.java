/*
 * A task holding one client and one message; running it just calls the client's sendMessage with
 * that message.
 */
package com.apptimize;

import android.os.Message;

// Sends one message to the service, in the order the client queued it.
class EventMessageTask extends BaseTask {
    final ServiceClient client;
    final Message message;

    EventMessageTask(ServiceClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        client.sendMessage(message);
    }
}

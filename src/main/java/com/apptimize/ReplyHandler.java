/*
 * A Handler on the given looper that builds and runs a ReplyMessageTask for each incoming message
 * on the looper thread. superHandleMessage gives that task access to Handler's default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the service's messages for a ServiceClient; handled at once, since the looper recycles them after.
class ReplyHandler extends Handler {
    final ServiceClient client;

    ReplyHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        new ReplyMessageTask(this, msg).run();
    }

    void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}

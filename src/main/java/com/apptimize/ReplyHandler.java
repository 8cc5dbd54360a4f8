package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the service's messages for a ServiceClient; handled at once, since the looper recycles them after.
class ReplyHandler extends Handler {
    final ServiceClient this$0;

    ReplyHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.this$0 = client;
    }

    @Override
    public void handleMessage(Message msg) {
        new ReplyMessageTask(this, msg).run();
    }

    static void _access$801(ReplyHandler handler, Message msg) {
        handler.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}

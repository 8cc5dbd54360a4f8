package com.apptimize;

import android.os.Message;

/**
 * Dispatches a reply message by its what code
 */
class ReplyMessageTask extends BaseTask {
    final ReplyHandler replyHandler;
    final Message msg;

    ReplyMessageTask(ReplyHandler replyHandler, Message msg) {
        this.replyHandler = replyHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        final boolean enabled = ServiceManager.enabled;
        disableCase: {
            listenerCase: {
                reconnectCase: {
                    switch (msg.what) {
                        case 1:
                            replyHandler.this$0.scheduleRefresh(msg);
                            if (enabled) {
                                break;
                            }
                            return;
                        case 2:
                            break;
                        case 3:
                            break listenerCase;
                        case 4:
                            break reconnectCase;
                        case 5:
                            break disableCase;
                        default:
                            ReplyHandler._access$801(replyHandler, msg);
                            return;
                    }
                    ServiceClient.deliverEvent(replyHandler.this$0, msg);
                    if (!enabled) {
                        return;
                    }
                }
                replyHandler.this$0.sendRegistration();
                if (!enabled) {
                    return;
                }
            }
            if (replyHandler.this$0.listener == null) {
                return;
            }
            if (msg.arg1 != 0) {
                replyHandler.this$0.listener.activate();
                if (!enabled) {
                    return;
                }
            }
            replyHandler.this$0.listener.deactivate();
            if (!enabled) {
                return;
            }
        }
        replyHandler.this$0.stopped = true;
        Apptimize.disable();
        if (!enabled) {
            return;
        }
        ReplyHandler._access$801(replyHandler, msg);
    }
}

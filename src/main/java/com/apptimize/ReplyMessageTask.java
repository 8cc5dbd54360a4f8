/*
 * Handles a reply Message by its what code, using labeled blocks so that each case enters a chain
 * at the matching step: event handling, registration, listener state, then stopping and disabling.
 * Codes outside 1 to 5 go to the handler's superHandleMessage.
 */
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
        // This is read once up front. When it is false, every case returns after its own block;
        // when it is true, control continues through each later block.
        final boolean enabled = ServiceManager.enabled;
        disableCase: {
            listenerCase: {
                reconnectCase: {
                    // Breaking to a label leaves that labeled block, so code 3 starts at the
                    // listener check and code 5 at the stop-and-disable steps.
                    switch (msg.what) {
                        case 1:
                            replyHandler.client.scheduleRefresh(msg);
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
                            replyHandler.superHandleMessage(msg);
                            return;
                    }
                    replyHandler.client.handleEvent(msg);
                    if (!enabled) {
                        return;
                    }
                }
                replyHandler.client.sendRegistration();
                if (!enabled) {
                    return;
                }
            }
            if (replyHandler.client.listener == null) {
                return;
            }
            // For example, with enabled false and code 3, an arg1 of 1 activates the listener, an
            // arg1 of 0 deactivates it, and a null listener ends the run.
            if (msg.arg1 != 0) {
                replyHandler.client.listener.activate();
                if (!enabled) {
                    return;
                }
            }
            replyHandler.client.listener.deactivate();
            if (!enabled) {
                return;
            }
        }
        replyHandler.client.stopped = true;
        Apptimize.disable();
        if (!enabled) {
            return;
        }
        replyHandler.superHandleMessage(msg);
    }
}

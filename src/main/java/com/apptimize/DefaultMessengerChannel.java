/*
 * A channel that never delivers anything: it returns no messenger, recycles each message it
 * receives, and only logs forwarded messages and variant updates.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// Channel in place before ServiceManager.start(): no other process is connected yet.
class DefaultMessengerChannel implements MessengerChannel {
    private static final String TAG = DefaultMessengerChannel.class.getSimpleName();

    // no messenger to bind to before start
    @Override
    public Messenger getMessenger() {
        return null;
    }

    @Override
    public void handleMessage(Message message) {
        // no other process to replay it
        message.recycle();
    }

    @Override
    public void forwardMessage(Message message) {
        // The message is recycled after logging, so the caller must not touch it once this
        // returns.
        Logger.logWarning(TAG, "Call made before start was not run: " + message.what);
        message.recycle();
    }

    @Override
    public void updateVariant(String name, long checksum) {
        Logger.logDebug(TAG, "No process to update: " + name);
    }
}

/*
 * Contract for the service side of cross-process messaging. It exposes the Messenger that other
 * processes send to, keeps replayed and forwarded calls apart, and announces state changes by
 * handler name and checksum.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// The service side of the SDK's cross-process messages.
interface MessengerChannel {
    Messenger getMessenger();

    // A call already applied by its sender: the others replay it.
    void handleMessage(Message message);

    // A call to run in the service process.
    void forwardMessage(Message message);

    // Tells the other processes that a handler's state changed.
    void updateVariant(String name, long checksum);
}

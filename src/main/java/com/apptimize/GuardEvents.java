/*
 * A static counter that each onGuardEnabled call raises and logs at debug level under a class-wide
 * lock; nothing here resets it.
 */
package com.apptimize;

// Notes lifecycle callbacks during which the SDK got switched off.
final class GuardEvents {
    private static final String TAG = GuardEvents.class.getSimpleName();
    static int count;

    private GuardEvents() {
    }

    static synchronized void onGuardEnabled() {
        count++;
        Logger.logTaggedDebug(TAG, "SDK disabled during a lifecycle callback (" + count + ")");
    }
}

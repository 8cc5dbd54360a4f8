/*
 * A lifecycle provider, plus a listener form that reduces callbacks to foreground and background:
 * returning from background counts as foreground, and the argument-less background call becomes
 * onBackground(null, false).
 */
package com.apptimize;

import android.app.Activity;

public interface EventSource extends LifecycleProvider {
    @Override
    void addListener(LifecycleListener listener);

    // A listener that only tells foreground from background.
    interface AppForegroundListener extends LifecycleListener {
        @Override
        void onForeground(Activity activity);

        void onBackground(Activity activity, boolean finishing);

        @Override
        default void onReturnFromBackground(Activity activity) {
            onForeground(activity);
        }

        @Override
        default void onBackground() {
            onBackground(null, false);
        }
    }
}

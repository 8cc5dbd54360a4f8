/*
 * Listener contract: one no-argument background callback and two callbacks that each receive an
 * Activity.
 */
package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onBackground();

    void onForeground(Activity activity);

    void onReturnFromBackground(Activity activity);
}

package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onStop();

    void onActivity(Activity activity);
}

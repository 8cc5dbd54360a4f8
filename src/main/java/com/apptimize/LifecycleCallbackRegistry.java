package com.apptimize;

import android.app.Application;
import android.content.Context;

// Registers activity lifecycle callbacks with the app's Application.
class LifecycleCallbackRegistry {
    private final Application application;

    LifecycleCallbackRegistry(Context context) {
        this.application = (Application) context.getApplicationContext();
    }

    void register(Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}

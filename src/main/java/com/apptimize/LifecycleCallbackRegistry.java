/*
 * Listens to every activity lifecycle event from construction on. It keeps a weak set of started
 * activities and a weak reference to the resumed one. register uses them to give a new callback
 * the started and resumed calls it missed, then registers it with the Application, so late
 * registrants see the same state as early ones.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Registers activity lifecycle callbacks with the app's Application. Made when setup is called, it follows the
// activities from then on, so that callbacks registered later first learn of the ones already started and resumed.
class LifecycleCallbackRegistry implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    /**
     * Weak keys, so an activity that is never reported stopped can still be garbage collected.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private WeakReference<Activity> resumed = new WeakReference<>(null);

    LifecycleCallbackRegistry(Context context) {
        this.application = (Application) context.getApplicationContext();
        // Registering in the constructor is what limits tracking to activities started after this
        // object exists.
        application.registerActivityLifecycleCallbacks(this);
    }

    // On the main thread, where the activity callbacks run: replays the current activities, then registers.
    void register(final Application.ActivityLifecycleCallbacks callbacks) {
        // Done on the main thread, where lifecycle callbacks arrive, so no callback can change the
        // set or slip in between the replay and the registration and be missed or delivered twice.
        AppInfoUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so the set cannot change underneath the loop while the
                // callbacks run. Started comes before resumed, as the real lifecycle orders them.
                for (Activity activity : new ArrayList<>(started)) {
                    callbacks.onActivityStarted(activity);
                }
                Activity activity = resumed.get();
                if (activity != null) {
                    callbacks.onActivityResumed(activity);
                }
                application.registerActivityLifecycleCallbacks(callbacks);
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only cleared when the paused activity is the recorded one; a late pause of an older
        // activity must not wipe a newer resumed one.
        if (resumed.get() == activity) {
            resumed.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // only started and resumed activities are replayed
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // only started and resumed activities are replayed
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // only started and resumed activities are replayed
    }
}

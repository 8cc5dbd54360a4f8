/*
 * Callback that receives the activity in front; ActivityTracker calls it on the main thread.
 */
package com.apptimize;

import android.app.Activity;

// Work to run on the main thread with the activity in front.
public interface ActivityHandler {
    void onActivity(Activity activity);
}

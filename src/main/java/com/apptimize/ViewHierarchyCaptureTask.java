/*
 * Builds one screenshot message from a bitmap, the capture state, the next shot index and the view
 * hierarchy, then sends it. shotIndex only advances after a non-null message has been sent. For
 * example, with an index of 4, shot 5 is built, and a null result leaves the index at 4.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHierarchyCaptureTask extends BaseTask {
    final Bitmap shotBitmap;
    final ScreenCapture outer;
    final JSONArray viewHierarchy;

    ViewHierarchyCaptureTask(ScreenCapture capture, Bitmap bitmap, JSONArray viewHierarchy) {
        this.outer = capture;
        this.shotBitmap = bitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int nextIndex = this.outer.shotIndex + 1;
            JSONObject shotMessage = ScreenCapture.buildShot(this.outer, this.shotBitmap, this.outer.captureState, nextIndex, this.viewHierarchy);
            if (shotMessage != null) {
                ScreenCapture.sendShot(this.outer, shotMessage);
                this.outer.shotIndex = nextIndex;
            }
        } catch (CaptureException e) {
            // A CaptureException leaves shotIndex unchanged and restarts the retry timer with 200.
            this.outer.retryTimer.start(200L);
        }
    }
}

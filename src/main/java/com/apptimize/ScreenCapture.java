/*
 * capture runs on the main thread: it remembers the root, binding and state for retries, draws the
 * root into a scaled bitmap, describes the views, and hands both to a ViewHierarchyCaptureTask on
 * the executor. buildShot encodes the bitmap as PNG and assembles the JSON shot, and sendShot
 * passes it to the sender. RetryTimer posts a delayed retake of the last root to the main looper.
 * shotIndex is package-visible and is not changed in this class.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Screen shots for the visual editor: the screen's picture with the description of its views, numbered in order.
class ScreenCapture {
    int shotIndex = 0;
    Object captureState;
    final RetryTimer retryTimer = new RetryTimer();
    private final ScreenshotRenderer renderer = new ScreenshotRenderer();
    /**
     * A Handler bound to the main looper, used by RetryTimer so that retries draw views on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor executor;
    private final Consumer<JSONObject> sender;
    private final double scale;
    /**
     * Weak, so a remembered root does not keep a dismissed screen alive; it starts empty, so a
     * retry before any capture does nothing.
     */
    private WeakReference<View> lastRoot = new WeakReference<View>(null);
    private ViewBinding lastBinding;

    ScreenCapture(Executor executor, Consumer<JSONObject> sender, double scale) {
        this.executor = executor;
        this.sender = sender;
        this.scale = scale;
    }

    // Main thread: draws the screen and describes its views; encoding and sending run on the executor.
    void capture(View root, ViewBinding binding, Object state) {
        lastRoot = new WeakReference<View>(root);
        lastBinding = binding;
        captureState = state;
        // Views are drawn on their UI thread, so drawing happens here; only the finished bitmap
        // crosses over to the executor.
        Bitmap bitmap = renderer.draw(root, scale);
        JSONArray views = new JSONArray();
        try {
            // The whole binding description becomes a single element of the views array; if
            // describing fails, the shot still goes out with an empty array.
            views.put(binding.toJson());
        } catch (JSONException e) {
            Logger.logWarningThrowable(SyncHelper.tag, "cannot describe views", e);
        }
        executor.execute(new ViewHierarchyCaptureTask(this, bitmap, views));
    }

    /**
     * Static so the executor-side task can call it with an explicit capture. It throws
     * CaptureException, with the shot index in the message, when PNG compression fails or the JSON
     * cannot be built.
     */
    static JSONObject buildShot(ScreenCapture capture, Bitmap bitmap, Object state, int index, JSONArray views) throws CaptureException {
        ScreenshotData data = capture.renderer.encode(bitmap, capture.scale);
        if (!data.encoded) {
            throw new CaptureException("cannot encode shot " + index, null);
        }
        try {
            JSONObject shot = new JSONObject();
            shot.put("index", index);
            // A null state is stored as JSONObject.NULL, because put with a null value removes the
            // key instead of storing it.
            shot.put("state", state == null ? JSONObject.NULL : state);
            shot.put("scale", data.scale);
            // Width and height are those of the scaled bitmap: a 1080x1920 view at scale 0.5 gives
            // 540x960.
            shot.put("width", data.bounds.width());
            shot.put("height", data.bounds.height());
            // NO_WRAP keeps the Base64 text on a single line, with no newline every 76 characters.
            shot.put("image", Base64.encodeToString(data.stream.toByteArray(), Base64.NO_WRAP));
            shot.put("views", views);
            return shot;
        } catch (JSONException e) {
            throw new CaptureException("cannot build shot " + index, e);
        }
    }

    static void sendShot(ScreenCapture capture, JSONObject shot) {
        capture.sender.accept(shot);
    }

    // Takes the last screen again after a delay.
    final class RetryTimer {
        /**
         * The runnable reads the remembered fields when it fires, not when it is started, so it
         * retakes whatever screen was captured last by then.
         */
        void start(long delayMillis) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View root = lastRoot.get();
                    // Does nothing if the root was collected or nothing has been captured yet.
                    if (root != null && lastBinding != null) {
                        // Calling capture again stores the same root and binding and produces a
                        // new shot.
                        capture(root, lastBinding, captureState);
                    }
                }
            }, delayMillis);
        }
    }
}

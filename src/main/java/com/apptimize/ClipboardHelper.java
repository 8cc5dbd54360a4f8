/*
 * Static helper that sets the primary clip on a separate ClipboardWriterThread and makes the
 * calling thread wait for it with join.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

// Puts a clip on the system clipboard from a helper thread and waits for it.
final class ClipboardHelper {
    static final String TAG = ClipboardHelper.class.getSimpleName();

    private ClipboardHelper() {
    }

    static void runBlocking(final Context context, final ClipData clip, String kind) {
        ClipboardWriterThread writer = new ClipboardWriterThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null; then only an error is logged and no clip is
                // set.
                if (clipboard == null) {
                    Logger.logTaggedError(TAG, "No clipboard service");
                    return;
                }
                clipboard.setPrimaryClip(clip);
            }
        }, kind);
        writer.start();
        try {
            writer.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns without waiting, so the clip
            // may still be set after it returns.
            Thread.currentThread().interrupt();
        }
    }
}

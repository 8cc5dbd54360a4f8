/*
 * Wraps access to the app's files directory in StrictMode relaxations. It loads a cached
 * ConfigSnapshot by running a CacheLoadCallback through the AppConfig and reading back what the
 * callback stored.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers for the SDK's files directory and cached data.
 */
public class StorageUtils {
    public static final String logTag = StorageUtils.class.getSimpleName();

    public static File getFilesDir(Context context) {
        // Disk reads are allowed only around getFilesDir; the finally block restores the previous
        // policy even if the call throws.
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    public static File getFile(Context context, String filename) {
        return new File(getFilesDir(context), filename);
    }

    // Returns null if the callback stores no result
    public static ConfigSnapshot loadCache(Context context, AppConfig appState, String cacheFilename) {
        return loadCacheInternal(context, appState, cacheFilename, false);
    }

    public static ConfigSnapshot loadCacheWritable(Context context, AppConfig appState, String cacheFilename) {
        return loadCacheInternal(context, appState, cacheFilename, true);
    }

    private static ConfigSnapshot loadCacheInternal(Context context, AppConfig appState, String cacheFilename, boolean allowBackgroundThreadNetworkIO) {
        // The callback writes its result into this holder, and whatever it holds once runNow
        // returns is the return value.
        AtomicReference<ConfigSnapshot> r = new AtomicReference<>(null);
        // Disk writes are permitted for the whole runNow call, then the caller's policy is
        // restored.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            appState.runNow(
                    new CacheLoadCallback(context, cacheFilename, r, allowBackgroundThreadNetworkIO)
            );
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        return r.get();
    }

}

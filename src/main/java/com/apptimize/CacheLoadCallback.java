/*
 * Task that fingerprints one cached file. When run, it finds the file through StorageUtils.getFile
 * and reads it fully through a SHA-1 digest. It then publishes the file's modification date and
 * lowercase hex hash as a ConfigSnapshot into the shared AtomicReference. Every failure path
 * leaves that reference as it was, so callers see either a complete snapshot or their previous
 * value.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a cached file of the files directory (without changing it) and stores its date and content hash.
 */
class CacheLoadCallback extends BaseTask {
    private static final String TAG = CacheLoadCallback.class.getSimpleName();
    private final Context context;
    private final String fileName;
    private final AtomicReference<ConfigSnapshot> result;
    private final boolean requireWritable;

    CacheLoadCallback(Context context, String fileName, AtomicReference<ConfigSnapshot> result, boolean requireWritable) {
        this.context = context;
        this.fileName = fileName;
        this.result = result;
        this.requireWritable = requireWritable;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, fileName);
        // A missing path, a directory, or a read-only file when requireWritable is set ends the
        // task without publishing anything.
        if (!file.isFile() || (requireWritable && !file.canWrite())) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, so the 20-byte SHA-1 digest becomes 40
                // characters.
                hex.append(String.format("%02x", b));
            }
            result.set(new ConfigSnapshot(new Date(file.lastModified()), hex.toString()));
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.logTaggedWarningThrowable(TAG, fileName, e);
        }
    }
}

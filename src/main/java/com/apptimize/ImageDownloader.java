/*
 * download queues fetch on the executor. fetch reads the disk cache, falls back to an HTTP GET
 * whose bytes go to the ImageStore, and decodes the result. It always calls the callback with the
 * URI, the bitmap or null, and the caller's generation. getCachedBitmap does the same disk read
 * and decode on the calling thread, without any network access.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/** Fetches images over HTTP(S) on a background executor, through the disk cache. */
class ImageDownloader {
    private static final int TIMEOUT_MS = 30000;
    private final DownloadCallback callback;
    private final ExecutorService executor;
    final DiskCache disk;
    private final ImageStore store;

    ImageDownloader(DownloadCallback callback, Context context, ExecutorService executor, DiskCache disk, ImageStore store) {
        this.callback = callback;
        this.executor = executor;
        this.disk = disk;
        this.store = store;
    }

    void download(final URI uri, final int generation) {
        // Returns at once; the generation is only carried through to onDownloaded.
        executor.execute(() -> fetch(uri, generation));
    }

    // A failed image is reported as a null bitmap, so the callbacks of its generation still run.
    private void fetch(URI uri, int generation) {
        Bitmap bitmap = null;
        try {
            byte[] data = disk.read(uri);
            if (data == null) {
                data = httpGet(uri);
                // Only bytes fetched over the network are saved, so a disk hit is not written
                // again; if save throws, the bitmap stays null.
                store.save(uri, data);
            }
            // decodeByteArray returns null for bytes it cannot decode, and that null reaches the
            // callback like any other failure.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | RuntimeException e) {
            Logger.logTaggedWarningThrowable(ImageCache.TAG, "image download failed: " + uri, e);
        }
        callback.onDownloaded(uri, bitmap, generation);
    }

    private static byte[] httpGet(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException before the body is read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read returns -1; the stream is left open here, since
        // httpGet's try-with-resources closes it.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    Bitmap getCachedBitmap(URI uri) {
        try {
            byte[] data = disk.read(uri);
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Logger.logTaggedWarningThrowable(ImageCache.TAG, "could not read cached image " + uri, e);
            return null;
        }
    }
}

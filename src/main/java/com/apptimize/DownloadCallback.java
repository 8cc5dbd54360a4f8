/*
 * Forwards each downloaded bitmap, with its URI and the generation it was requested under, to the
 * owning ImageCache's onBitmapLoaded.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands images fetched by the ImageDownloader back to the ImageCache. */
class DownloadCallback {
    final ImageCache outer;

    DownloadCallback(ImageCache outer, ImageCacheAccess access) {
        this.outer = outer;
    }

    void onDownloaded(URI uri, Bitmap bitmap, int generation) {
        outer.onBitmapLoaded(uri, bitmap, generation);
    }
}

/*
 * Records which image URIs were used in this process and writes image bytes to the downloader's
 * disk cache. At eviction it keeps only the recorded URIs. markUsed and evictUnused lock on this
 * object, so the set is never read while it is being changed.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/** Tracks which images this process has used and keeps only those in the downloader's disk cache. */
class ImageStore {
    final ImageCache outer;
    /**
     * Only read or written inside the synchronized methods.
     */
    private final Set<URI> used = new HashSet<>();

    ImageStore(ImageCache outer, ImageCacheAccess access) {
        this.outer = outer;
    }

    synchronized void markUsed(URI uri) {
        used.add(uri);
    }

    void save(URI uri, byte[] data) {
        try {
            // A failed write is logged and the image is simply not cached; the caller never sees
            // the exception.
            outer.downloader.disk.write(uri, data);
        } catch (IOException e) {
            Logger.logTaggedWarningThrowable(ImageCache.TAG, "could not store image " + uri, e);
        }
    }

    synchronized void evictUnused() {
        // A copy is passed so the disk cache gets a fixed snapshot, not the live set that later
        // markUsed calls would change.
        outer.downloader.disk.retain(new HashSet<>(used));
    }
}

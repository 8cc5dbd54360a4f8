/*
 * Callback through which an outside source is asked for the image at a URI.
 */
package com.apptimize;

import java.net.URI;

/** An outside image source; it answers through ImageCache.onResponse. */
public interface ImageRequestListener {
    void requestImage(URI uri);
}

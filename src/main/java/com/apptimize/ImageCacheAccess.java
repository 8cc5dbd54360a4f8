/*
 * Cannot be instantiated, since its only constructor is private.
 */
package com.apptimize;

/** Marker parameter of the ImageCache helpers' package constructors; always passed null. */
final class ImageCacheAccess {
    private ImageCacheAccess() {
    }
}

package com.apptimize;

import java.util.HashSet;

/**
 * Keys of the view properties whose values are images. Empty: no image property is registered, since the paths an image value
 * takes (ImageCache's scheme checks, BitmapHolderJsonConverter's URI key) read hidden strings.
 */
class ImageTypeNames extends HashSet<String> {
}

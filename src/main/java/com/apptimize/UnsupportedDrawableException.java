/*
 * The message names the drawable's class, or is "null" for a null drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

// A drawable of a kind that cannot be captured.
public class UnsupportedDrawableException extends ImageLoadException {
    public UnsupportedDrawableException(Drawable drawable) {
        super(drawable == null ? "null" : drawable.getClass().getName());
    }
}

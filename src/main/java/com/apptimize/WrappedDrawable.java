/*
 * Base for stored drawable values. Subclasses create the Drawable, and toDrawable applies the
 * captured info to it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** The property-value form of a Drawable (see DrawableWrapper.wrap). */
public abstract class WrappedDrawable {
    private final DrawableInfo info;

    protected WrappedDrawable(DrawableInfo info) {
        this.info = info;
    }

    /** A drawable showing this value, with the captured info applied. */
    public Drawable toDrawable() {
        Drawable drawable = createDrawable();
        // A null info or a null drawable skips applyTo, and a null drawable is returned as null.
        if (info != null && drawable != null) {
            info.applyTo(drawable);
        }
        return drawable;
    }

    protected abstract Drawable createDrawable();
}

/*
 * Drawable value wrapping a BitmapDrawable. createDrawable returns the same stored instance on
 * every call rather than a new one, so all users share its state.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** A bitmap drawable value. */
public class BitmapHolder extends WrappedDrawable {
    private final BitmapDrawable drawable;

    public BitmapHolder(DrawableInfo info, BitmapDrawable drawable) {
        super(info);
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    @Override
    protected Drawable createDrawable() {
        return drawable;
    }
}

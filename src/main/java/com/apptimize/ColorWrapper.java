/*
 * Drawable value holding a color int. Unlike BitmapHolder, createDrawable builds a new
 * ColorDrawable on every call.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A solid color drawable value. */
public class ColorWrapper extends WrappedDrawable {
    private final int color;

    public ColorWrapper(DrawableInfo info, int color) {
        super(info);
        this.color = color;
    }

    @Override
    protected Drawable createDrawable() {
        return new ColorDrawable(color);
    }
}

/*
 * A WrappedDrawable built with null that also creates null, so it never yields a drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** The value of a property that holds no drawable. */
public class EmptyWrapper extends WrappedDrawable {
    public EmptyWrapper() {
        super(null);
    }

    @Override
    protected Drawable createDrawable() {
        return null;
    }
}

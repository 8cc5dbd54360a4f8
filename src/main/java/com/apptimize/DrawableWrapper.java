/*
 * Converts an Android Drawable into a WrappedDrawable chosen by the concrete type of its unwrapped
 * inner drawable: bitmap, solid color or state list, with an empty wrapper for null. Any other
 * type, and any failure along the way, reaches the caller unchanged.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class DrawableWrapper {
    public static WrappedDrawable wrap(Drawable source) {
        try {
            if (source == null) return new EmptyWrapper();
            // Info comes from the outer drawable before unwrapping, so each wrapper pairs the
            // outer drawable's info with the inner drawable's content.
            DrawableInfo info = DrawableInfo.of(source);
            Drawable drawableRef = DrawableInfo.unwrap(source);

            if (drawableRef instanceof BitmapDrawable) {
                return new BitmapHolder(info, (BitmapDrawable)drawableRef);
            }

            if (drawableRef instanceof ColorDrawable) {
                int color = ((ColorDrawable)drawableRef).getColor();
                return new ColorWrapper(info, color);
            }

            if (drawableRef instanceof StateListDrawable) {
                return new StateWrapper(info, (StateListDrawable)drawableRef, new ArrayList<>());
            }

            throw new UnsupportedDrawableException(drawableRef);
        } catch (Throwable thrown) {
            // Every throwable, including the UnsupportedDrawableException above, is rethrown as
            // the same object without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // with its own type, checked or not, and the RuntimeException return type lets callers
        // write throw.
        throw (T) thrown;
    }
}

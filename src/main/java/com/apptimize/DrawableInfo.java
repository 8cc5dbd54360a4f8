/*
 * Captures a drawable's bounds, alpha and state in one immutable object and writes them back onto
 * a drawable in that same order.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** What a view's drawable carries besides its content: bounds, alpha and state. */
public class DrawableInfo {
    private final Rect bounds;
    private final int alpha;
    private final int[] state;

    private DrawableInfo(Rect bounds, int alpha, int[] state) {
        this.bounds = bounds;
        this.alpha = alpha;
        this.state = state;
    }

    static DrawableInfo of(Drawable drawable) {
        // Bounds come as a new Rect and the state array is cloned, so later changes to the source
        // drawable do not alter what was captured.
        return new DrawableInfo(drawable.copyBounds(), drawable.getAlpha(), drawable.getState().clone());
    }

    /** The innermost drawable under any platform wrapper (inset, scale, clip, rotate...). */
    static Drawable unwrap(Drawable drawable) {
        // The loop stops at a wrapper whose inner drawable is null and returns that wrapper
        // itself. A drawable that is not a wrapper comes back unchanged.
        while (drawable instanceof android.graphics.drawable.DrawableWrapper
                && ((android.graphics.drawable.DrawableWrapper) drawable).getDrawable() != null) {
            drawable = ((android.graphics.drawable.DrawableWrapper) drawable).getDrawable();
        }
        return drawable;
    }

    void applyTo(Drawable drawable) {
        drawable.setBounds(bounds);
        drawable.setAlpha(alpha);
        drawable.setState(state);
    }
}

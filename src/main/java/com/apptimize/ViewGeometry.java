/*
 * Computes a view's parent offset within its window and its effective visibility.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

// Where a view is and whether it shows, for the view descriptions sent to the editor.
public class ViewGeometry {
    // The window position of the view's parent, to add to the view's own left/top.
    public static Point getOffset(View view) {
        // A view whose parent is not a View, such as a tree's root, gets offset (0, 0).
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            return new Point(0, 0);
        }
        int[] location = new int[2];
        ((View) parent).getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    public static Object getVisibility(View view) {
        // A view hidden by any ancestor reports GONE even if its own value is VISIBLE. A shown
        // view reports its own value.
        return view.isShown() ? Integer.valueOf(view.getVisibility()) : Integer.valueOf(View.GONE);
    }
}

/*
 * Captures a StateListDrawable as two parallel lists, state sets and wrapped children, and
 * rebuilds an equivalent StateListDrawable from them when asked.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

/** A state-list drawable value: one wrapped child per state set. */
public class StateWrapper extends WrappedDrawable {
    private final List<int[]> stateSets = new ArrayList<>();
    private final List<WrappedDrawable> children;

    public StateWrapper(DrawableInfo info, StateListDrawable drawable, List<WrappedDrawable> children) {
        super(info);
        this.children = children;
        // Appends one wrapped child per state to the caller's list, in the same order as
        // stateSets, so that createDrawable can pair them by index.
        for (int i = 0; i < drawable.getStateCount(); i++) {
            stateSets.add(drawable.getStateSet(i));
            children.add(DrawableWrapper.wrap(drawable.getStateDrawable(i)));
        }
    }

    @Override
    protected Drawable createDrawable() {
        // Each call builds a new StateListDrawable; state i gets stateSets entry i and the
        // drawable of child i.
        StateListDrawable result = new StateListDrawable();
        for (int i = 0; i < children.size(); i++) {
            result.addState(stateSets.get(i), children.get(i).toDrawable());
        }
        return result;
    }
}

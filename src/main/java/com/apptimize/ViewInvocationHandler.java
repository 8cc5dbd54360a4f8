/*
 * Watches the layouts of one ViewGroup. When its child count differs from the last one seen, it
 * posts a NodeUpdateTask for the group's binding through the scheduler.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

// Re-collects a group's bindings after a layout in which its number of children changed.
class ViewInvocationHandler implements View.OnLayoutChangeListener {
    final ViewEventListener listener;
    final ViewBinding binding;
    private int childCount;

    ViewInvocationHandler(ViewEventListener listener, ViewGroup group, ViewBinding binding) {
        this.listener = listener;
        this.binding = binding;
        // The baseline is taken at attach time, so the first layout posts an update only if the
        // children changed after binding.
        this.childCount = group.getChildCount();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int count = ((ViewGroup) v).getChildCount();
        if (count != childCount) {
            // The count is stored before posting, so later layouts with the same count post
            // nothing. An add and a remove between two layouts cancel out and post no update.
            childCount = count;
            listener.getScheduler().postToView(v, new NodeUpdateTask(this, binding));
        }
    }
}

/*
 * Window-focus listener that, each time the window regains focus, posts a NodeRefreshTask for its
 * binding to the root view through the listener's scheduler. Losing focus does nothing.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

// Refreshes a screen's root binding when its window gets the focus back.
class NodeRefresher implements ViewTreeObserver.OnWindowFocusChangeListener {
    final ViewEventListener listener;
    final View root;
    final ViewBinding binding;

    NodeRefresher(ViewEventListener listener, View root, ViewBinding binding) {
        this.listener = listener;
        this.root = root;
        this.binding = binding;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            listener.getScheduler().postToView(root, new NodeRefreshTask(this, binding));
        }
    }
}

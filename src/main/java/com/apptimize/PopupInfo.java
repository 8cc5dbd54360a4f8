/*
 * Pairs a popup's name with a weak reference to its root view, so holding a PopupInfo does not
 * keep the views alive; getRoot turns null once the view is collected.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;

// A popup (dialog, menu...) shown over an activity, tracked as a screen of its own.
class PopupInfo {
    private final String name;
    private final WeakReference<View> root;

    PopupInfo(String name, View root) {
        this.name = name;
        this.root = new WeakReference<>(root);
    }

    String getName() {
        return name;
    }

    // The popup's view hierarchy, or null once it is gone.
    View getRoot() {
        return root.get();
    }
}

/*
 * Accessibility delegate that turns a view's click and long-click accessibility events into calls
 * on its ViewBinding. It then passes every event, of any type, on to the default handling.
 */
package com.apptimize;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

// Tells a view's binding of taps on the view: performClick sends TYPE_VIEW_CLICKED, a handled long press TYPE_VIEW_LONG_CLICKED.
class InteractionForwarder extends View.AccessibilityDelegate {
    final ViewBinding binding;

    InteractionForwarder(ViewBinding binding) {
        this.binding = binding;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Runs before super, so the binding's events are dispatched even if the default
            // handling throws or sends nothing.
            binding.dispatchPrimaryEvents();
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
            binding.dispatchSecondaryEvents();
        }
        // Passing every event to super keeps what accessibility services receive unchanged by this
        // delegate.
        super.sendAccessibilityEvent(host, eventType);
    }
}

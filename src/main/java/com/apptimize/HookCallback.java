/*
 * Binds a property spec and its setter Method to a ViewEventListener; onCall reports the receiver
 * with both, so the listener learns which setter ran.
 */
package com.apptimize;

import java.lang.reflect.Method;

// The hook of one property setter: passes the call on to the view tree.
class HookCallback {
    final ViewEventListener listener;
    final ExpectedCallSpec spec;
    final Method method;

    HookCallback(ViewEventListener listener, ExpectedCallSpec spec, Method method) {
        this.listener = listener;
        this.spec = spec;
        this.method = method;
    }

    void onCall(Object receiver) {
        listener.onMethodCalled(receiver, spec, method);
    }
}

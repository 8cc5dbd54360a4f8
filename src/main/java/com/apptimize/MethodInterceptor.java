/*
 * Contract for a component that registers and unregisters reflected methods, reports readiness and
 * activity, checks a context permission, and resets.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface MethodInterceptor {
    boolean checkPermission(Context context, boolean readOnly);

    boolean isActive();

    void reset();

    void registerMethod(Method protoMethod, int nativeCallback, boolean synthesized);

    void unregisterMethod(Method method);

    String getTag();

    boolean isReady();
}

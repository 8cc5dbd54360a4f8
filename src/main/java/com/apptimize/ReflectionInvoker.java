/*
 * Static entry point that passes a receiver, a method and eight arguments unchanged to
 * HookRegistry.invokeHook and returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectionInvoker {

    public static Object invokeMethod(Object receiver, Method method, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
        return HookRegistry.invokeHook(receiver, method, p0, p1, p2, p3, p4, p5, p6, p7);
    }

}

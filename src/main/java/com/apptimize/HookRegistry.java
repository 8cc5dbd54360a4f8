/*
 * A static Method-to-callbacks table that addHookIfUnlocked fills and invokeHook reads when the
 * engine reports a call. A per-thread depth counter is raised during callback dispatch and during
 * callUnhooked. invokeHook ignores calls made while it is raised, so setter calls caused by the
 * SDK don't loop back into the hooks. suspendHooks and resumeHooks switch dispatch off and on for
 * all threads.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// The SDK side of method hooking: which callbacks a hooked method has, and dispatch of the calls the hook engine reports.
public class HookRegistry {
    private static final Map<Method, List<HookCallback>> hooks = new HashMap<Method, List<HookCallback>>();
    /**
     * An int[1] per thread acts as a mutable counter that needs no boxing or set call on each
     * change.
     */
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };
    private static volatile MethodInterceptor interceptor;
    private static volatile boolean suspended = false;

    // The native hook engine; set once by setup.
    static void setInterceptor(MethodInterceptor engine) {
        interceptor = engine;
    }

    // Hooks the method unless no active engine is there to do it.
    static boolean addHookIfUnlocked(Method method, HookCallback callback) {
        MethodInterceptor engine = interceptor;
        if (engine == null || !engine.isActive()) {
            return false;
        }
        synchronized (hooks) {
            List<HookCallback> callbacks = hooks.get(method);
            if (callbacks == null) {
                // Copy-on-write lets invokeHook iterate after leaving the lock while other threads
                // append callbacks.
                callbacks = new CopyOnWriteArrayList<HookCallback>();
                hooks.put(method, callbacks);
                // The engine is told about a method only once, when its first callback arrives;
                // the index passed is the table size after insertion, so the first method gets 1
                // and the second gets 2.
                engine.registerMethod(method, hooks.size(), false);
            }
            callbacks.add(callback);
        }
        return true;
    }

    // Called (through ReflectionInvoker) when a hooked method ran with up to 8 arguments.
    static Object invokeHook(Object receiver, Method method, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        List<HookCallback> callbacks;
        synchronized (hooks) {
            callbacks = hooks.get(method);
        }
        if (callbacks == null || suspended || isReentrant()) {
            return null;
        }
        int[] level = depth.get();
        level[0]++;
        try {
            for (HookCallback callback : callbacks) {
                callback.onCall(receiver);
            }
        } finally {
            level[0]--;
        }
        // Always returns null; the callbacks only observe the call and never supply a result.
        return null;
    }

    // Calls a hooked method for the SDK itself, so its hook does not report the call.
    static Object callUnhooked(Method method, Object receiver, Object... args) throws IllegalAccessException, InvocationTargetException {
        int[] level = depth.get();
        level[0]++;
        try {
            return method.invoke(receiver, args);
        } finally {
            level[0]--;
        }
    }

    // True while this thread is inside a hook callback or an SDK call of a hooked method.
    static boolean isReentrant() {
        return depth.get()[0] > 0;
    }

    static void suspendHooks() {
        suspended = true;
    }

    static void resumeHooks() {
        suspended = false;
    }
}

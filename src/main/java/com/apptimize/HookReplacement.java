/*
 * Given the method, its target and the original result, returns the value the caller receives.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Replaces the result a hooked method returns to its caller.
interface HookReplacement {
    Object filterResult(Method method, Object target, Object result);
}

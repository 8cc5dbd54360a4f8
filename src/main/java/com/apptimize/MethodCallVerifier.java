/*
 * Compares a spec's bound method with the method actually hooked and only logs a warning on
 * mismatch; a spec with no bound method always passes.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Checks that a hooked call arrived for the setter its property is bound to.
public class MethodCallVerifier {
    public static void verify(ExpectedCallSpec spec, Method callingMethod) {
        Method bound = spec.getMethod();
        if (bound != null && !bound.equals(callingMethod)) {
            Logger.logWarning(ViewTracker.logTag, "property " + spec.getKey() + " bound to " + bound + " but called through " + callingMethod);
        }
    }
}

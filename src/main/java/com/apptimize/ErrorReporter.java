/*
 * runGuarded catches every Throwable, Errors included, and logs it, so the call always returns
 * normally. getDefaultId always returns the same constant.
 */
package com.apptimize;

/** Runs SDK work so that a fault in it is logged instead of reaching the app. */
class ErrorReporter {
    static final String TAG = "ErrorReporter";
    private static final String DEFAULT_ID = "default";

    /** The id every identified entity shares, next to its own. */
    static String getDefaultId() {
        return DEFAULT_ID;
    }

    static void runGuarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.logErrorThrowable(TAG, "Guarded task failed", t);
        }
    }
}

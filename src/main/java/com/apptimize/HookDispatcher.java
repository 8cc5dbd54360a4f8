/*
 * Posts tasks to the main thread through AppInfoUtil, wrapping each one so a RuntimeException is
 * logged under the given tag instead of escaping the main-thread run. dispatch first logs its
 * message at debug level, then posts.
 */
package com.apptimize;

/** Runs hook work on the main thread; a fault is logged under the caller's tag. */
final class HookDispatcher {
    private HookDispatcher() {}

    static void post(final String tag, final Runnable task) {
        AppInfoUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.logTaggedErrorThrowable(tag, "Hook task failed", e);
                }
            }
        });
    }

    static void dispatch(String tag, Runnable task, String message) {
        Logger.logTaggedDebug(tag, message);
        post(tag, task);
    }
}

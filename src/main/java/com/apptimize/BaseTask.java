/*
 * Abstract Runnable base for SDK tasks; the static booleans below are shared by every task and
 * start false as Java defaults.
 */
package com.apptimize;

/**
 * A unit of work run on an executor, the main thread or as a completion callback.
 */
abstract class BaseTask implements Runnable {
    // Opaque flags: always false unless toggled by the code that reads them.
    static boolean toggled;
    static boolean invertFlag;
    static boolean enabled;
    static boolean toggle;
    static boolean debug;
    static boolean active;
    static boolean ready;

    @Override
    public abstract void run();
}

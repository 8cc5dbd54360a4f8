/*
 * Lets listeners subscribe to foreground and background changes.
 */
package com.apptimize;

// Something that reports the app's foreground/background changes to listeners.
public interface LifecycleProvider {
    void addListener(LifecycleListener listener);
}

package com.apptimize;

/**
 * Callback invoked with a value and an int argument.
 */
public interface ValueCallback {
    void accept(final Object value, final int index);
}

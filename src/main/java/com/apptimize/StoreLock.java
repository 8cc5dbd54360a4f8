/*
 * Pairs lock and unlock calls; either one may fail with an IOException.
 */
package com.apptimize;

import java.io.IOException;

// Lock held while shared stored state is read or written.
interface StoreLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}

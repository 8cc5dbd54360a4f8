/*
 * A StoreLock over a ReentrantLock: the same thread may lock again but must unlock as many times.
 * An unlock from a thread that does not hold the lock throws IllegalMonitorStateException.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

// In-process lock, used until the context gives a place for the lock file.
class DefaultStoreLock implements StoreLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }
}

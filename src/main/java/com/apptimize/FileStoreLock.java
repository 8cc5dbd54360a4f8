/*
 * Pairs a ReentrantLock with an OS file lock: a thread's outermost lock call opens the file and
 * blocks on its channel lock, nested calls only raise the hold count, and the matching outermost
 * unlock releases both. handle and fileLock are only touched while the ReentrantLock is held.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

// Cross-process lock on a file; threads of this process queue on an in-process lock first.
class FileStoreLock implements StoreLock {
    private final File file;
    private final ReentrantLock threads = new ReentrantLock();
    private RandomAccessFile handle;
    private FileLock fileLock;

    FileStoreLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        threads.lock();
        // A nested call already owns the file lock, so it returns with only the hold count raised;
        // each call still needs its own unlock.
        if (threads.getHoldCount() > 1) {
            return;
        }
        try {
            handle = new RandomAccessFile(file, "rw");
            fileLock = handle.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            // On failure nothing stays held: the file is closed and the thread lock is given back
            // before rethrowing.
            close();
            threads.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            if (threads.getHoldCount() == 1) {
                try {
                    // The finally blocks close the handle and free the thread lock even if release
                    // throws.
                    fileLock.release();
                } finally {
                    close();
                }
            }
        } finally {
            threads.unlock();
        }
    }

    private void close() throws IOException {
        fileLock = null;
        if (handle != null) {
            RandomAccessFile h = handle;
            handle = null;
            h.close();
        }
    }
}

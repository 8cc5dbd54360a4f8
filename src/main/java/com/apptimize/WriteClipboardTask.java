/*
 * Task wrapper that, when run, reads the writer thread's writeClipboardRunnable and executes it on
 * the running thread.
 */
package com.apptimize;

// Runs the clipboard write of a ClipboardWriterThread.
final class WriteClipboardTask extends BaseTask {
    private final ClipboardWriterThread thread;

    WriteClipboardTask(ClipboardWriterThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.writeClipboardRunnable.run();
    }
}

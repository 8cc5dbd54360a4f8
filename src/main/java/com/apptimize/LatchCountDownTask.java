package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down while holding the entry store's lock
 */
class LatchCountDownTask extends BaseTask {
    final CountDownLatch latch;
    final EntryStore entryStore;

    LatchCountDownTask(EntryStore entryStore, CountDownLatch latch) {
        this.entryStore = entryStore;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (entryStore.lock) {
            this.latch.countDown();
        }
    }
}

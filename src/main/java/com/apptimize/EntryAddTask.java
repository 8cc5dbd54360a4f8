/*
 * Adds one built entry either to the entry store directly or to the owner's entry queue, depending
 * on whether the service manager reports the service running. When it is running, the store is
 * loaded before the entry is stored with the given flushing mode.
 */
package com.apptimize;

class EntryAddTask extends BaseTask {
    final EntryBuilder entryToAddBuilder;
    final StoreFlushing entryStoreFlushing;
    final EntryStore entryStore;

    EntryAddTask(EntryStore entryStore, EntryBuilder entryToAddBuilder, StoreFlushing entryStoreFlushing) {
        this.entryStore = entryStore;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // If the service is stopped, the store is skipped and the entry is sent to entryQueue
        // under entryKey.
        if (entryStore.owner.appConfig.getServiceManager().isServiceRunning()) {
            entryStore.load();
            entryStore.store(entryToAddBuilder, entryStoreFlushing);
            // A zero branchFlag ends the run after storing; otherwise the stored entry also
            // reaches the queue below.
            if (BuildConfig.branchFlag == 0) {
                return;
            }
        }

        // Otherwise the entry is queued
        entryStore.owner.entryQueue.send(entryKey, entryToAddBuilder, entryStoreFlushing);
    }

    static final String entryKey;

    // XOR-decodes the key with a five-value key
    static  {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            // The key cycles by position, so index 7 takes case 2 and index 10 wraps back to case
            // 0.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        entryKey = new String(chars).intern();
    }
}

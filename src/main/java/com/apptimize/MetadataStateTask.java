/*
 * Delivers one set of metadata state flags, fixed at construction, to the listeners in
 * dataStore.metadataStateListeners after writing one log line.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Notifies the metadata state listeners
 */
class MetadataStateTask extends BaseTask {

    /**
     * The same EnumSet instance is handed to each listener in turn.
     */
    final EnumSet metadataStateFlags;
    final DataStore dataStore;

    MetadataStateTask(DataStore dataStore, EnumSet metadataStateFlags) {
        this.dataStore = dataStore;
        this.metadataStateFlags = metadataStateFlags;
    }

    @Override
    public void run() {
        int flag = BuildConfig.branchFlag;
        LogWriter.log(logMessage);
        Iterator iterator = dataStore.metadataStateListeners.iterator();
        // The loop tests hasNext at the top and exits at once on an empty iterator. The while
        // condition repeats the loop only when branchFlag was zero, so a nonzero flag notifies
        // just the first listener.
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Apptimize.MetadataStateChangedListener listener = (Apptimize.MetadataStateChangedListener) iterator.next();
            listener.onMetadataStateChanged(metadataStateFlags);
        } while (flag == 0);
    }

    private static final String logMessage;

    // XOR-decodes the message with a five-value key
    static  {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        // The key repeats every five characters: index 3 uses 22, and index 8 uses it again.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        logMessage = new String(chars).intern();
    }
}

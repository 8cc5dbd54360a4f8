/*
 * Built with a willRefreshMetadata flag fixed at construction. When run, it writes logMessage
 * through LogWriter, then walks dataStore.metadataStateListeners and hands that same flag to each
 * listener's onApptimizeForegrounded.
 */
package com.apptimize;

import java.util.Iterator;

/**
 * Notifies the metadata state listeners, that Apptimize has been foregrounded
 */
class ForegroundMetadataTask extends BaseTask {
    final DataStore dataStore;
    final boolean willRefreshMetadata;

    ForegroundMetadataTask(DataStore dataStore, boolean willRefreshMetadata) {
        this.dataStore = dataStore;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        // The flag is read once before the loop. When it is nonzero the loop stops after the first
        // listener, and an empty listener collection means no listener is called.
        int flag = BuildConfig.branchFlag;
        LogWriter.log(logMessage);
        Iterator iterator = dataStore.metadataStateListeners.iterator();
        while (iterator.hasNext()) {
            com.apptimize.Apptimize.MetadataStateChangedListener listener = (com.apptimize.Apptimize.MetadataStateChangedListener) iterator.next();
            listener.onApptimizeForegrounded(willRefreshMetadata);

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Set once by the static block below when the class initializes, before any run can log it.
     */
    private static final String logMessage;

    // XOR-decodes the message with a five-value key
    static  {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        // Each character is XORed with the key its index selects, for example index 6 uses case 1;
        // XORing again with the same key restores the input.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        logMessage = new String(chars).intern();
    }
}

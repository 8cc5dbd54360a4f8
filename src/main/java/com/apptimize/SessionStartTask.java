/*
 * Starts a session only while the service is running. It marks the session starting and pending,
 * loads the stored config, clears that config if loading fails, requests a sync, and then updates
 * the flags.
 */
package com.apptimize;

class SessionStartTask extends BaseTask {
    final SessionController sessionController;
    final AppConfig appConfig;

    SessionStartTask(SessionController sessionController, AppConfig appConfig) {
        this.sessionController = sessionController;
        this.appConfig = appConfig;
    }

    @Override
    public void run() {
        // If Apptimize is disabled, do nothing
        if (!this.appConfig.getServiceManager().isServiceRunning()) {
            return;
        }

        // The flags are set before loading, so they already show STARTING and PENDING, with
        // COMPLETE off, while the config loads and the sync is requested.
        sessionController.setStates(SessionFlag.STARTING, true, SessionFlag.PENDING, true, SessionFlag.COMPLETE, false);

        boolean configSuccess = sessionController.loadStoredConfig();
        // A failed load is logged as a warning, and the stored config is cleared before the sync
        // is requested.
        if (!configSuccess) {
            Logger.logWarning(SessionController.TAG, logMessage);

            sessionController.clearStoredConfig();
        }

        sessionController.requestSync();
        // PENDING stays true only when the load failed; a successful load gives STARTING false and
        // PENDING false. COMPLETE is not touched again here.
        sessionController.setStates(SessionFlag.STARTING, false, SessionFlag.PENDING, !configSuccess);
    }

    private static final String logMessage;

    // XOR-decodes the message with a five-value key
    static  {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        logMessage = new String(chars).intern();
    }
}

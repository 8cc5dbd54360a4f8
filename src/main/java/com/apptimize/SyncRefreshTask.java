package com.apptimize;

/**
 * Asks the sync manager's client to refresh
 */
class SyncRefreshTask extends BaseTask {
    final SessionController syncManager;
    final AppConfig appConfig;

    SyncRefreshTask(SessionController syncManager, AppConfig appConfig) {
        this.syncManager = syncManager;
        this.appConfig = appConfig;
    }

    @Override
    public void run() {
        // If Apptimize is disabled, do nothing
        if (!appConfig.getServiceManager().isServiceRunning()) {
            return;
        }

        if (syncManager.syncClient != null) {
            syncManager.syncClient.refresh();
        }
    }
}

/*
 * Ends a sync as successful by calling onSyncFinished(true) on the session controller held by its
 * ResponseHandlerTask.
 */
package com.apptimize;

class ConfigReloadTask extends BaseTask
{
    final ResponseHandlerTask responseHandlerTask;

    ConfigReloadTask(ResponseHandlerTask responseHandlerTask) {
        this.responseHandlerTask = responseHandlerTask;
    }

    @Override
    public void run() {
        this.responseHandlerTask.sessionController.onSyncFinished(true);
    }
}

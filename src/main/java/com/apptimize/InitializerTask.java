/*
 * Drives an Initializer through eleven setup calls from a single run, from logging through to the
 * finishing step.
 */
package com.apptimize;

/**
 * Runs the initializer's steps in order
 */
class InitializerTask extends BaseTask {
    final Initializer initializer;

    InitializerTask(Initializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void run() {
        boolean flag = Initializer.stateFlag;

        // The calls are sequential with no error handling, so an exception from one step leaves
        // every later step unrun.
        initializer.initLogging();
        initializer.initStorage();
        initializer.initSettings();
        initializer.initNetwork();
        initializer.initListeners();
        initializer.initDevice();
        initializer.initMetadata();
        initializer.initSession();
        initializer.initVisuals();
        initializer.initEvents();
        initializer.initFinish();

        if (BaseTask.invertFlag)
            Initializer.stateFlag = !flag;
    }
}

/*
 * Walks the observers one at a time. run() asks the first to prefetch for the config, handing it a
 * task that StateManager.wrapWithObservers builds from the remaining observers and the callback.
 * With no observers left, run() just runs the callback, if there is one.
 */
package com.apptimize;

/**
 * Lets each observer prefetch for the config in turn, then runs the callback.
 */
class ObserverCallback extends BaseTask {
    private final FrozenList<TaskRunner> observers;
    private final BaseTask callback;
    private final BaseConfig config;

    ObserverCallback(FrozenList<TaskRunner> observers, BaseTask callback, BaseConfig config) {
        this.observers = observers;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        if (observers.isEmpty()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        observers.get(0).prefetch(config, StateManager.wrapWithObservers(config, observers.rest(), callback));
    }
}

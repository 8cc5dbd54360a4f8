/*
 * Moves down the observer list like ObserverCallback but for cached data. The first observer
 * applies its cache for the config with a continuation from StateManager.createCallback over the
 * rest. An empty list runs the callback at once, and a null callback means nothing runs at the
 * end.
 */
package com.apptimize;

/**
 * Lets each observer apply its cached data for the config in turn, then runs the callback.
 */
class ObserverCompletionCallback extends BaseTask {
    private final FrozenList<TaskRunner> observers;
    private final BaseTask callback;
    private final BaseConfig config;

    ObserverCompletionCallback(FrozenList<TaskRunner> observers, BaseTask callback, BaseConfig config) {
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
        observers.get(0).applyCached(config, StateManager.createCallback(config, observers.rest(), callback));
    }
}

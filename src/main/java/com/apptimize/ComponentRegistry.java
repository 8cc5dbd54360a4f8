/*
 * Registry of named string sets that also serves as its own Sampler. setComponents stores a copy
 * and notifies listeners, while sample and getComponentSets hand out a fresh shallow copy of the
 * map. The map is guarded by the instance lock. The listener list is a CopyOnWriteArrayList, so
 * adding a listener during a notification does not disturb the iteration.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Named sets of app components (e.g. installed features) that targeting can test. */
class ComponentRegistry implements Sampler {
    private final Map<String, Set<String>> componentSets = new HashMap<>();
    private final List<ComponentChangeListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(ComponentChangeListener listener) {
        listeners.add(listener);
    }

    /** Replaces one named set and tells the listeners. */
    void setComponents(String setName, Set<String> components) {
        synchronized (this) {
            // The copy keeps later changes to the caller's set out of the registry; a null set
            // throws NullPointerException here.
            componentSets.put(setName, Collections.unmodifiableSet(new HashSet<>(components)));
        }
        // Listeners are called after the lock is released, so the lock is not held while listener
        // code runs.
        for (ComponentChangeListener listener : listeners) {
            listener.onComponentsChanged(setName);
        }
    }

    synchronized Map<String, Set<String>> getComponentSets() {
        return new HashMap<>(componentSets);
    }

    /** The sampler of the current component sets, read at each evaluation. */
    Sampler getComponents() {
        return this;
    }

    @Override
    public Object sample() {
        return getComponentSets();
    }

    /** Post-processing step: component sets need no preparation, so processing continues at once. */
    TaskRunner getPostProcessingTask() {
        return new TaskRunner() {
            @Override
            public void prefetch(BaseConfig config, BaseTask subtask) {
                subtask.run();
            }

            @Override
            public void applyCached(BaseConfig config, BaseTask subtask) {
                subtask.run();
            }
        };
    }
}

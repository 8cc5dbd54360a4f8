/*
 * A fixed-capacity FIFO buffer shared between threads: add and drain both lock the queue, add
 * evicts the head once size reaches capacity, and drain takes a snapshot and then clears.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// Thread-safe bounded queue; when full, the oldest item is dropped.
class PendingQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    PendingQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 3 holding a, b, c, adding d first drops a, which leaves b, c, d.
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    // Returns the queued items and empties the queue.
    synchronized Iterable<T> drain() {
        // Copying before clearing lets callers iterate the result outside the lock while new adds
        // go on.
        List<T> drained = new ArrayList<>(items);
        items.clear();
        return drained;
    }
}

/*
 * Static helpers whose only shared state is the volatile user id and the last value handed out by
 * create. The id is read and written directly, while create uses compare-and-set to stay
 * increasing across threads.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

// Small shared helpers: the current user id, error text, casts and atomic swaps.
final class Identity {
    private static volatile String id;
    private static final AtomicLong lastCreated = new AtomicLong();

    private Identity() {
    }

    // The id (user id hash) that opt-out and kill lists are matched against; set by setup.
    static String getId() {
        return id;
    }

    static void setId(String newId) {
        id = newId;
    }

    static String describeError(Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }

    static <T> Map<String, T> castValues(Map<String, ?> map, Class<T> type) {
        Map<String, T> result = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // type.cast throws ClassCastException at the first value of the wrong type; null
            // values pass through, and LinkedHashMap keeps the source order.
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    // Stores a freshly built value in its cache slot and returns it.
    static <T> T cache(AtomicReference<T> slot, T value) {
        slot.set(value);
        return value;
    }

    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    static <T> T exchange(AtomicReference<T> ref, T value) {
        return ref.getAndSet(value);
    }

    // A new id, unique in this process and increasing with time.
    static Long create() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastCreated.get();
            // Example: two calls in the same millisecond 1000 get 1000 and 1001; if the clock then
            // reads 999, the next id is 1002.
            long next = Math.max(now, last + 1);
            // A failed swap means another thread took an id in the meantime, so the loop rereads
            // the last id and retries with the same now.
            if (lastCreated.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}

/*
 * Immutable bucket bounds, built by ServerConfig from each [start, end] pair of a group node's
 * ranges.
 */
package com.apptimize;

// Half-open bucket range [start, end) of an allocation
public class Range {
    private final long start;
    private final long end;

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}

/*
 * Pairs the time a cached config file was written with its content hash. describe joins them as
 * milliseconds since the epoch, a space and the hash, e.g. "1000 ab12".
 */
package com.apptimize;

import java.util.Date;

/**
 * What is known about a cached config file: when it was written and the hash of its content.
 */
public class ConfigSnapshot {
    private final Date date;
    private final String hash;

    public ConfigSnapshot(Date date, String hash) {
        this.date = date;
        this.hash = hash;
    }

    public Date getDate() {
        return date;
    }

    public String getHash() {
        return hash;
    }

    public String describe() {
        return date.getTime() + " " + hash;
    }
}

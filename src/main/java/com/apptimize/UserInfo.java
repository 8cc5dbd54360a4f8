/*
 * Pairs an id with a map of details.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The anonymous user of this install and the details stored with it. */
public class UserInfo {
    private final String id;
    private final Map<String, Object> details;

    public UserInfo(String id, Map<String, Object> details) {
        this.id = id;
        // Copies the caller's map, and a null map becomes an empty one; getDetails returns this
        // copy itself, so changes made through it show up here.
        this.details = details != null ? new HashMap<>(details) : new HashMap<String, Object>();
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getDetails() {
        return details;
    }
}

package com.apptimize;

import java.util.HashSet;

/** Names of the property types whose values are images; the table of names is hidden (empty). */
class ImageTypeNames extends HashSet<String> {
    private static final String[] NAMES = {};

    ImageTypeNames() {
        for (String name : NAMES) {
            add(name);
        }
    }
}

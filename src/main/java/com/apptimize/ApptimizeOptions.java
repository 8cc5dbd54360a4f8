package com.apptimize;

public class ApptimizeOptions {

    // Ordered from most to least verbose: Logger compares ordinals.
    public enum LogLevel {
        VERBOSE("V"), DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
}

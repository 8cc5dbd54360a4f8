/*
 * Keys under which SettingsStore keeps one settings map per source.
 */
package com.apptimize;

/** The sources of settings that targeting reads. */
public enum SettingKey {
    CONFIGURATION, SAVED_CONFIGURATION, GENERAL, PARTICIPATION, USER_PROPERTIES, USER_SEGMENTS, USER_FLAGS, USER_OVERRIDES
}

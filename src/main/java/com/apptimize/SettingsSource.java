/*
 * Supplies the ordered key list that SettingsStore.getSettingsFrom merges.
 */
package com.apptimize;

/** A selection of settings sources, read merged in the given order (later wins). */
interface SettingsSource {
    SettingKey[] getKeys();
}

/*
 * State with a checksum that can be reloaded, saved and reset; TimerCheckTask locks on it while
 * reloading.
 */
package com.apptimize;

public interface SyncedState {

  long getChecksum();
  void reload();
  void save();
  void reset();

}

/*
 * A callback interface with a single no-argument method, report.
 */
package com.apptimize;

public interface ReportHook {
    void report();
}

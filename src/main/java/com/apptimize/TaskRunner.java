/*
 * Both methods take the same config and a continuation; the runner decides when to invoke it.
 */
package com.apptimize;

/**
 * A step run for each new config: before it is applied (prefetch) and when applying it (applyCached); each calls subtask when done.
 */
public interface TaskRunner {
    void prefetch(BaseConfig config, BaseTask subtask);

    void applyCached(BaseConfig config, BaseTask subtask);
}

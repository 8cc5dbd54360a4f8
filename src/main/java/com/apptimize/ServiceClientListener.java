/*
 * Callbacks a service client invokes when the service process switches this process's activation
 * state.
 */
package com.apptimize;

// Told when the service marks this process active or inactive.
public interface ServiceClientListener {
    void activate();

    void deactivate();
}

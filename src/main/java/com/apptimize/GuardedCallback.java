/*
 * Wraps a LifecycleListener and forwards each lifecycle event only while the guard is absent or
 * not enabled. After forwarding, if the delegate's handling left the guard enabled,
 * GuardEvents.onGuardEnabled is called, so whichever event enabled the guard also reports it.
 */
package com.apptimize;

import android.app.Activity;

class GuardedCallback implements LifecycleListener
{
    /**
     * May be null, in which case every event is forwarded and nothing is reported.
     */
    private final StateCache guard;
    private final LifecycleListener delegate;

    public GuardedCallback(StateCache guardState, LifecycleListener delegate)
    {
        this.guard = guardState;
        this.delegate = delegate;
    }

    @Override
    public void onBackground()
    {
        if (null == guard || !guard.isEnabled()) {
            delegate.onBackground();
            if (guard != null && guard.isEnabled()) GuardEvents.onGuardEnabled();
        }
    }

    @Override
    public void onForeground(Activity activity)
    {
        if (null == guard || !guard.isEnabled()) {
            delegate.onForeground(activity);
            if (guard != null && guard.isEnabled()) GuardEvents.onGuardEnabled();
        }
    }

    @Override
    public void onReturnFromBackground(Activity activity)
    {
        if (null == guard || !guard.isEnabled()) {
            delegate.onReturnFromBackground(activity);
            if (guard != null && guard.isEnabled()) GuardEvents.onGuardEnabled();
        }
    }
}

package com.apptimize;

import android.app.Activity;

class GuardedCallback implements LifecycleListener
{
    private final StateCache guard;
    private final LifecycleListener delegate;

    public GuardedCallback(StateCache guardState, LifecycleListener delegate)
    {
        this.guard = guardState;
        this.delegate = delegate;
    }

    @Override
    public void onStop()
    {
        if (null == guard || !guard.isEnabled()) {
            delegate.onStop();
            if ((null == guard || !guard.isEnabled()) != true) GuardEvents.onGuardEnabled();
        }
    }

    @Override
    public void onActivity(Activity activity)
    {
        if (null == guard || !guard.isEnabled()) {
            delegate.onActivity(activity);
            if ((null == guard || !guard.isEnabled()) != true) GuardEvents.onGuardEnabled();
        }
    }
}

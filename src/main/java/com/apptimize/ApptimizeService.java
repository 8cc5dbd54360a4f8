/*
 * Android service whose creation and binding are handed to the process's ServiceManager singleton.
 * Both callbacks first check that getInstance returned a manager, because the service can start in
 * a process where the SDK was never set up.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The SDK's own service: the process it runs in owns the SDK state, and the other processes
// of the app bind to it to keep theirs the same (see ServiceMessengerChannel).
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceManager manager = ServiceManager.getInstance();
        if (manager != null) {
            manager.checkService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceManager manager = ServiceManager.getInstance();
        Messenger messenger = manager == null ? null : manager.getMessenger();
        if (messenger == null) {
            Logger.logTaggedError(TAG, "Service bound before the SDK was set up in its process");
            // A null binder gives the binding client no channel at all.
            return null;
        }
        return messenger.getBinder();
    }
}

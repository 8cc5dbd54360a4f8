/*
 * Android ServiceConnection that wraps the bound service's binder in a Messenger for its
 * ServiceClient, then has the client register and react to being connected.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

// Connects a ServiceClient to ApptimizeService.
class ServiceConnectionListener implements ServiceConnection {
    final ServiceClient client;

    ServiceConnectionListener(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.serviceMessenger = new Messenger(binder);
        client.sendRegistration();
        client.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the connection to the service process is lost, so the client
        // drops its connection state.
        client.resetConnection();
    }
}

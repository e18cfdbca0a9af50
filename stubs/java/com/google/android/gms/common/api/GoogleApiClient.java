// Stand-in for Google Play services, which these machines lack: a client that only remembers
// whether it is connected. The games calls give a non-OK status while it is not.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private volatile boolean mConnected;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}

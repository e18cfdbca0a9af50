// Stand-in for Google Play services, which these machines lack: the connection result code
// that says the services are usable.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}

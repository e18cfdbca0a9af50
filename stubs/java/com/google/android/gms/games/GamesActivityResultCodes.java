// Stand-in for Google Play services, which these machines lack: the result code a games screen
// returns when the client has to sign in again.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {}
}

// Stand-in for Google Play services, which these machines lack: the status codes the in-memory
// games service answers with.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /** The client is not connected. */
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    /** open() with create=false on a name that was never saved. */
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    private GamesStatusCodes() {}
}

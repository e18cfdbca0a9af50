// Stand-in for Google Play services, which these machines lack: the base of every call result,
// carrying its status.
package com.google.android.gms.common.api;

public abstract class Result {
    private final Status mStatus;

    protected Result(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}

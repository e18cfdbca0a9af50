// Stand-in for Google Play services, which these machines lack: receives a call result on the
// main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

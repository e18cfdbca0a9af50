// Stand-in for Google Play services, which these machines lack: holds a result worked out when
// the call was made. A callback gets it later through the main looper; await() hands it straight
// to a background-thread caller.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }

    public R await() {
        return mResult;
    }
}

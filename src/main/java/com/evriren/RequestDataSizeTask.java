/*
 * Runs a HEAD request off the UI thread to learn a URL's content length, then hands the size to
 * AMTRoot.onRequestDataSizeComplete on the game thread. doInBackground yields the length on a 2xx
 * status and -1 on any other status or exception. onPostExecute then runs on the UI thread and
 * posts the callback unless the activity is gone.
 */
package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a URL for its content length, -1 when unknown or on failure, and tells the engine on the
 * game thread.
 */
public class RequestDataSizeTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "RequestDataSizeTask";

    private final String mUrl;
    /**
     * Opaque handle passed back unchanged so the engine can match the answer to its request.
     */
    private final int mCbAddress;

    public RequestDataSizeTask(String url, int cbAddress) {
        mUrl = url;
        mCbAddress = cbAddress;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("HEAD");
            // Integer division keeps the hundreds digit, so 204 gives 2 and the length is used,
            // while 304 gives 3 and yields -1; getContentLength is itself -1 when the header is
            // absent.
            return connection.getResponseCode() / 100 == 2 ? connection.getContentLength() : -1;
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to request size of " + mUrl + ": " + e);
            return -1;
        } finally {
            // Runs on every path, including after an exception, so the connection is released; it
            // is null only when the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final Integer size) {
        AMTActivity activity = AMTActivity.get();
        // With no activity there is no game thread to post to, so the result is dropped and the
        // callback never fires.
        if (activity == null) {
            return;
        }
        activity.runInGameThread(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onRequestDataSizeComplete(mUrl, size, mCbAddress);
            }
        });
    }
}

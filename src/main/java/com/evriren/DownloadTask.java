/*
 * Runs one HTTP request in AsyncTask's background and reports to the engine by callback addresses,
 * where an address of 0 means that callback is not wanted. doInBackground returns the body, or
 * null when the status is not 2xx, an exception is thrown, or a progress or streaming callback
 * answers false. onPostExecute runs on the main thread and queues complete onto the game thread,
 * which passes the result and its length.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Downloads a URL (posting postData when given) for the engine. Progress and streaming go to the
 * engine from the download thread, since their answers decide whether it goes on; the complete
 * callback, with the bytes or with no data on failure, goes on the game thread.
 */
public class DownloadTask extends AsyncTask<Void, Void, byte[]> {
    private static final String TAG = "DownloadTask";

    final String mUrl;
    final int mCompleteCbAddress;
    private final int mProgressCbAddress;
    private final int mStreamCbAddress;
    /** Null for a GET. */
    private final byte[] mPostData;

    public DownloadTask(String url, int completeCbAddress, int progressCbAddress, int streamCbAddress, String postData) {
        // An empty postData counts as none, so the request stays a GET; other text is sent as
        // UTF-8 bytes.
        this(url, completeCbAddress, progressCbAddress, streamCbAddress,
                postData != null && !postData.isEmpty() ? postData.getBytes(StandardCharsets.UTF_8) : null);
    }

    DownloadTask(String url, int completeCbAddress, int progressCbAddress, int streamCbAddress, byte[] postData) {
        mUrl = url;
        mCompleteCbAddress = completeCbAddress;
        mProgressCbAddress = progressCbAddress;
        mStreamCbAddress = streamCbAddress;
        mPostData = postData;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            if (mPostData != null) {
                // setDoOutput makes HttpURLConnection send a POST, and the body is written and
                // closed before getResponseCode starts the exchange.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mPostData);
                }
            }
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 301 /
            // 100 is 3 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                AMTActivity.log(TAG, "Fail to download " + mUrl + ": HTTP " + connection.getResponseCode());
                return null;
            }
            // Is -1 when the server sends no length; it goes to the progress callback as is.
            final int totalLen = connection.getContentLength();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream()) {
                int read;
                // Each chunk is appended before the callbacks, so progress reports the bytes
                // received so far, such as 16384 and then 32768 for two full chunks.
                while ((read = in.read(buffer)) > 0) {
                    data.write(buffer, 0, read);
                    if (mProgressCbAddress != 0
                            && !AMTRoot.onDownloadProgress(mUrl, mProgressCbAddress, data.size(), totalLen)) {
                        return null;
                    }
                    if (mStreamCbAddress != 0
                            && !AMTRoot.onDownloadStreaming(mUrl, mStreamCbAddress, Arrays.copyOf(buffer, read), read)) {
                        return null;
                    }
                }
            }
            return data.toByteArray();
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to download " + mUrl + ": " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final byte[] data) {
        AMTActivity activity = AMTActivity.get();
        // Without an activity the engine gets no completion call.
        if (activity == null) {
            return;
        }
        activity.runInGameThread(new Runnable() {
            @Override
            public void run() {
                complete(data);
            }
        });
    }

    /** Runs on the game thread with the bytes, or null on failure. */
    void complete(byte[] data) {
        AMTRoot.onDownloadComplete(mUrl, mCompleteCbAddress, data, data != null ? data.length : 0);
    }
}

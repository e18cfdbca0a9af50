package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts data to a URL and hands the response, or no data on failure, to the engine on the game
 * thread.
 */
public class SendTask extends AsyncTask<Void, Void, byte[]> {
    private static final String TAG = "SendTask";

    private final String mUrl;
    private final byte[] mData;
    private final int mCbAddress;

    public SendTask(String url, byte[] data, int cbAddress) {
        mUrl = url;
        mData = data;
        mCbAddress = cbAddress;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(mData != null ? mData : new byte[0]);
            }
            if (connection.getResponseCode() / 100 != 2) {
                AMTActivity.log(TAG, "Fail to send to " + mUrl + ": HTTP " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    response.write(buffer, 0, read);
                }
            }
            return response.toByteArray();
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to send to " + mUrl + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final byte[] response) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        activity.runInGameThread(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onSendComplete(response, response != null ? response.length : 0, mCbAddress);
            }
        });
    }
}

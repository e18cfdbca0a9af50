package com.evriren;

/**
 * Posts data to a URL and hands the response, or no data on failure, to the engine on the game
 * thread.
 */
public class SendTask extends DownloadTask {
    public SendTask(String url, byte[] data, int cbAddress) {
        super(url, cbAddress, 0, 0, data != null ? data : new byte[0]);
    }

    @Override
    void complete(byte[] response) {
        AMTRoot.onSendComplete(response, response != null ? response.length : 0, mCompleteCbAddress);
    }
}

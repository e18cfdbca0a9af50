package com.evriren;

import java.util.HashMap;

/**
 * The Java side of the engine's GS requests: each request is kept under the id the engine gives
 * it until its answer arrives through AMTRoot.onGSRequestFinished or it is cancelled.
 */
public class GSProtocolRequest {
    public interface Listener {
        void onGSRequestFinished(boolean success, String xmlResponse);
    }

    private static final HashMap<Integer, Listener> msRequests = new HashMap<Integer, Listener>();

    /**
     * Holds the lock while the engine takes the request, so an early answer waits for the id.
     */
    public static synchronized int send(String serviceURL, String requestXML, Listener listener) {
        int id = AMTRoot.makeGSRequest(serviceURL, requestXML);
        msRequests.put(id, listener);
        return id;
    }

    public static void cancel(int id) {
        synchronized (GSProtocolRequest.class) {
            msRequests.remove(id);
        }
        AMTRoot.cancelGSRequest(id);
    }

    /**
     * Hands the answer to the request's listener once; unknown or cancelled ids are ignored.
     */
    public static void onFinished(int id, boolean success, String xmlResponse) {
        Listener listener;
        synchronized (GSProtocolRequest.class) {
            listener = msRequests.remove(id);
        }
        if (listener != null) {
            listener.onGSRequestFinished(success, xmlResponse);
        }
    }
}

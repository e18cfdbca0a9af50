// Stand-in for Firebase Analytics, which is not served beside the support library here: it keeps
// the events and user properties it is given in memory instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics msInstance;

    private final List<String> mEvents = new ArrayList<String>();
    private final Map<String, String> mUserProperties = new HashMap<String, String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new FirebaseAnalytics();
        }
        return msInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        if (params != null) {
            for (String key : new TreeSet<String>(params.keySet())) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        mEvents.add(event.toString());
    }

    public synchronized void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
    }

    /** The events logged so far, each as "name key=value ...". */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(mEvents);
    }

    public synchronized String getUserProperty(String name) {
        return mUserProperties.get(name);
    }
}

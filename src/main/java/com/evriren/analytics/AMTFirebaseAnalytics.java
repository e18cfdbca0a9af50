package com.evriren.analytics;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the game's start-up steps and its own events to Firebase Analytics.
 */
public class AMTFirebaseAnalytics {
    private static final String TAG = "AMTFirebaseAnalytics";

    private FirebaseAnalytics mFirebaseAnalytics = null;

    public void init() {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
    }

    public void onPause() {
        AMTActivity.log(TAG, "onPause");
    }

    public void onResume() {
        AMTActivity.log(TAG, "onResume");
    }

    /**
     * Logs an event named after the group, whose parameter named after the step holds the event;
     * a non-empty step_additional goes along as its own parameter.
     */
    public void logFirebaseEvent(String group, String step, String event, String step_additional) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(step, event);
        if (step_additional != null && !step_additional.isEmpty()) {
            params.putString("step_additional", step_additional);
        }
        mFirebaseAnalytics.logEvent(group, params);
    }

    public void setFirebaseParam(String key, String value) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(key, value);
        }
    }
}

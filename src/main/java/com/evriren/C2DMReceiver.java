/*
 * Registers with the push service and turns its broadcasts into engine calls. register stores the
 * callback address in a static field that reportRegistration reads later, so a newer register call
 * replaces the address an earlier one would be answered to. A push message goes to the running
 * activity; without one it becomes a local notification whose tap launches the app with the
 * message in remoteNotificationPushId.
 */
package com.evriren;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Push notifications through the C2DM intents: register asks the push service for a
 * registration id, which comes back as a REGISTRATION broadcast; a push comes as RECEIVE.
 */
public class C2DMReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMReceiver";
    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Shared by register and the later REGISTRATION broadcast; it stays 0 until register runs with
     * an activity.
     */
    private static int msCbAddress = 0;

    public static void register(Context context, int cbAddress) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            // Without an activity nothing is sent, and msCbAddress keeps its earlier value.
            return;
        }
        msCbAddress = cbAddress;
        Intent intent = new Intent(REGISTER);
        intent.setPackage("com.google.android.gsf");
        // The app extra carries the calling package in a PendingIntent, as the C2DM register
        // intent expects.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", activity.getGCMSenderID());
        try {
            context.startService(intent);
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to register for push notifications: " + e);
            // A failure to start the service reaches the engine as an unsuccessful registration
            // with the exception text.
            reportRegistration(false, e.toString());
        }
    }

    static void reportRegistration(final boolean success, final String message) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        // The address is read now, so the queued call keeps it even if register changes it before
        // the game thread runs.
        final int cbAddress = msCbAddress;
        activity.runInGameThread(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onRegisterPushNotification(success, message, cbAddress);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            // Without a registration_id the broadcast carries an error extra instead, which may
            // itself be null.
            if (registrationId != null) {
                reportRegistration(true, registrationId);
            } else {
                reportRegistration(false, intent.getStringExtra("error"));
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            String message = intent.getStringExtra("message");
            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                activity.onPushNotificationReceived(message);
            } else {
                Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                open.putExtra("remoteNotificationPushId", message);
                // Every push posted this way uses id 0, so a new one replaces the last one shown.
                LocalNotification.post(context, 0, message, true, open);
            }
        }
    }
}

/*
 * Schedules, cancels and shows local notifications. schedule registers an alarm with a broadcast
 * PendingIntent whose request code is the notification id, and adds the id to a string set in
 * preferences. cancel and cancelAll look that PendingIntent up by the same request code and
 * component, then remove ids from the set. When the alarm fires, onReceive targets the activity
 * class recorded at schedule time, and post shows the notification on a channel chosen by the
 * sound flag.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications: AlarmManager alarms that come back here, where the notification is
 * posted. Its tap opens the app with localNotificationTag set to the notification's id. The ids
 * scheduled are kept in the app's preferences so that cancelAll finds them.
 */
public class LocalNotification extends BroadcastReceiver {
    private static final String TAG = "LocalNotification";
    private static final String CHANNEL_ID = "amt_notifications";
    private static final String PREFS = "AMT_PREFS";
    private static final String SCHEDULED_KEY = "local_notifications";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_USE_SOUND = "use_sound";
    private static final String EXTRA_APP_CLASS = "app_class";

    public static boolean schedule(String message, int id, int delaySec, boolean repeat, boolean useSound, String sound) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return false;
        }
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, LocalNotification.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_USE_SOUND, useSound);
        intent.putExtra(EXTRA_APP_CLASS, activity.getAppClass().getName());
        // Using the id as request code means scheduling the same id again updates this
        // PendingIntent's extras and replaces its alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by a long avoids int overflow: 3000000 s becomes 3000000000 ms.
        long delayMs = delaySec * 1000L;
        long triggerAt = System.currentTimeMillis() + delayMs;
        if (repeat) {
            // The delay is also the interval, so delaySec 3600 fires an hour from now and then
            // every hour.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, delayMs, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
        // The whole set is read, edited and written back; ids are stored as decimal strings such
        // as "42".
        Set<String> ids = scheduledIds(context);
        ids.add(Integer.toString(id));
        saveScheduledIds(context, ids);
        AMTActivity.log(TAG, "Scheduled notification " + id + " in " + delaySec + " s");
        return true;
    }

    public static void cancel(int id) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        cancelAlarm(context, id);
        Set<String> ids = scheduledIds(context);
        ids.remove(Integer.toString(id));
        saveScheduledIds(context, ids);
    }

    public static void cancelAll() {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        for (String id : scheduledIds(context)) {
            cancelAlarm(context, Integer.parseInt(id));
        }
        saveScheduledIds(context, new HashSet<String>());
    }

    static void cancelAlarm(Context context, int id) {
        // Intent matching ignores extras, so this bare intent finds the scheduled one.
        // FLAG_NO_CREATE gives null when none is pending, and then nothing is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, new Intent(context, LocalNotification.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent itself means a later FLAG_NO_CREATE lookup for this id
            // finds nothing.
            pendingIntent.cancel();
        }
    }

    static Set<String> scheduledIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so callers get a copy they can
        // edit.
        return new HashSet<String>(prefs.getStringSet(SCHEDULED_KEY, new HashSet<String>()));
    }

    static void saveScheduledIds(Context context, Set<String> ids) {
        // commit writes synchronously, so the set is stored before the caller goes on.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(SCHEDULED_KEY, ids).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        Intent open = new Intent();
        // The activity class comes from the alarm's extras, since no activity need be running when
        // the alarm fires.
        open.setClassName(context, intent.getStringExtra(EXTRA_APP_CLASS));
        open.putExtra("localNotificationTag", id);
        post(context, id, intent.getStringExtra(EXTRA_MESSAGE), intent.getBooleanExtra(EXTRA_USE_SOUND, false), open);
    }

    /**
     * Posts a notification with the app's name and the message; tapping it starts open.
     */
    static void post(Context context, int id, String message, boolean useSound, Intent open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the channel, not the notification, decides the sound.
        String channelId = useSound ? CHANNEL_ID : CHANNEL_ID + "_silent";
        // Recreating an existing channel does not change its sound, so the sound choice selects
        // between two channel ids rather than altering one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
            if (!useSound) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
        // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP reuses
        // the activity when it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code id keeps the tap intents of different notifications apart, and
        // UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (useSound) {
            // Below Android O the sound comes from these defaults rather than from the channel.
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }
}

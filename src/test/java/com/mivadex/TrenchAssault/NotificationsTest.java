/*
 * Checks push registration and delivery through the C2DM broadcasts, and local notifications
 * through the AlarmManager and NotificationManager shadows. push() plays the push service by
 * broadcasting to the app and idling the main looper so receivers run before the asserts. Local
 * tests schedule alarms through AMTRoot, fire them by hand, inspect the posted notification and
 * its channel, and feed its content intent back to the activity. The cancel test checks that
 * alarms are matched by the notification id used as their request code.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.evriren.AMTRoot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Push notifications through the C2DM broadcasts, local notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<TAActivity> mApp;
    private Application mContext;

    @Before
    public void setUp() {
        mApp = Engine.start();
        mContext = RuntimeEnvironment.getApplication();
        // Services started during startup are dropped, so the next started service is the register
        // request.
        shadowOf(mContext).clearStartedServices();
        Engine.clear();
    }

    /** Plays the push service: broadcasts a C2DM intent to the app as the service does. */
    private void push(String action, String key, String value) {
        // The broadcast is limited to the app's package and carries that package as its category.
        Intent intent = new Intent(action).setPackage(mContext.getPackageName()).addCategory(mContext.getPackageName());
        mContext.sendBroadcast(intent.putExtra(key, value));
        // Receivers run on the main looper, so it is idled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registersAndReceivesPushes() {
        // Request id 7 comes back in every registration callback.
        AMTRoot.registerForPushNotification(7);
        Intent register = shadowOf(mContext).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        // The sender is the app's gms_app_id string, and the app extra carries a PendingIntent.
        assertEquals(mContext.getString(R.string.gms_app_id), register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
        // A registration_id extra reports success with that id.
        assertEquals("onRegisterPushNotification true reg-42 7", Engine.await("onRegisterPushNotification"));
        Engine.clear();
        push("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        // An error extra reports failure with the error text in place of the id.
        assertEquals("onRegisterPushNotification false SERVICE_NOT_AVAILABLE 7",
                Engine.await("onRegisterPushNotification"));

        push("com.google.android.c2dm.intent.RECEIVE", "message", "bonus-day");
        assertEquals("onReceivePushNotification bonus-day", Engine.await("onReceivePushNotification"));
    }

    @Test
    public void localNotificationFiresAndOpensTheGame() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bracketing the call: 60 seconds ahead means a trigger time between before + 60000 and
        // after + 60000 ms.
        long before = System.currentTimeMillis();
        assertTrue(AMTRoot.scheduleLocalNotification("Come back", "details", 5, 60, false, true, "default"));
        long after = System.currentTimeMillis();
        assertTrue(AMTRoot.scheduleLocalNotification("Quiet", "", 6, 600, false, false, ""));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        ScheduledAlarm alarm = scheduled.get(0);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        // An interval of 0 means the alarm does not repeat.
        assertEquals(0, alarm.interval);

        alarms.fireAlarm(alarm);
        alarms.fireAlarm(scheduled.get(1));
        // The fired alarms post their notifications on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(manager).getNotification(5);
        // The title is the app name, the text is the first argument, and the id is the 5 passed.
        assertEquals(mContext.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // From Android O a notification sounds as its channel does.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel(notification.getChannelId()).getSound());
        // The quiet notification's channel has no sound.
        assertNull(manager.getNotificationChannel(shadowOf(manager).getNotification(6).getChannelId()).getSound());

        // Tapping opens TAActivity; delivering that intent reports notification id 5 to the
        // engine.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TAActivity.class.getName(), open.getComponent().getClassName());
        mApp.newIntent(open);
        assertEquals("onReceiveLocalNotification 5", Engine.await("onReceiveLocalNotification"));
    }

    @Test
    public void repeatsAndCancelsAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // Only the first repeats: its 30 seconds give an interval of 30000 ms.
        AMTRoot.scheduleLocalNotification("a", "", 1, 30, true, false, "");
        AMTRoot.scheduleLocalNotification("b", "", 2, 90, false, false, "");
        AMTRoot.scheduleLocalNotification("c", "", 3, 120, false, false, "");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        assertEquals(30000, scheduled.get(0).interval);

        // Cancelling id 2 removes just its alarm; the others stay in order, with request codes 1
        // and 3.
        AMTRoot.cancelLocalNotification(2);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(1, shadowOf(scheduled.get(0).operation).getRequestCode());
        assertEquals(3, shadowOf(scheduled.get(1).operation).getRequestCode());

        AMTRoot.cancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}

/*
 * Robolectric tests for NotificationPlugin, run through UnityHost. Setup clears the plugin
 * singleton, launches the game activity, allows exact alarms and gets a plugin bound to the
 * "FcmReceiver" game object. Each scheduling test fires the shadow alarm by hand, idles the main
 * looper, then reads posted notifications by id or reads Unity messages back from the log. Focus
 * is static state, so it is reset after every test.
 */
package jp.co.valdanix.unity.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.zenvanex.testing.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private Activity activity;
    private NotificationPlugin plugin;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        // Clearing the static field means getInstance starts without a plugin left over from an
        // earlier test or activity.
        UnityHost.setField(NotificationPlugin.class.getName(), "sInstance", null);
        activity = UnityHost.launch();
        // This shadow setting is static, so it is set to true here for every test;
        // permissionAndExactAlarmSettings later turns it off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        plugin = NotificationPlugin.getInstance(activity, "FcmReceiver");
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void unfocus() {
        // focus(true) in one test would otherwise stay set and stop later tests from posting
        // notifications.
        NotificationPlugin.focus(false);
    }

    @Test
    public void initializeAnswersTheToken() {
        plugin.initialize();
        // The token arrives asynchronously, so the main looper must run before the first Unity
        // message can be read.
        UnityHost.idle();

        assertEquals("[DEFAULT]", FirebaseApp.getInstance().getName());
        String issued = FirebaseMessaging.getInstance().getToken().getResult();
        // The message is expected as receiver object, then OnSuccessGetToken, then the token the
        // messaging library issued.
        assertEquals("FcmReceiver.OnSuccessGetToken: " + issued, UnityHost.unityMessages().get(0));
    }

    @Test
    public void scheduledNotificationIsPostedAtItsTimeUnlessFocused() {
        // The trigger time is in milliseconds, one minute ahead, and 7 is the notification id that
        // is read back after the alarm fires.
        plugin.scheduleLocalNotification("Daily bonus", "Come and get it", System.currentTimeMillis() + 60_000, "daily", 1, 7, "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP means a wall-clock trigger time that also wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarms.fireAlarm(alarm);
        UnityHost.idle();

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Daily bonus", shadowOf(posted).getContentTitle().toString());
        assertEquals("Come and get it", shadowOf(posted).getContentText().toString());

        // Second half of the test: with focus set to true, the same schedule-and-fire sequence
        // posts nothing at all.
        notifications.cancelAll();
        NotificationPlugin.focus(true);
        plugin.scheduleLocalNotification("Daily bonus", "Come and get it", System.currentTimeMillis() + 60_000, "daily", 1, 7, "");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        UnityHost.idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationIsPostedWhenTheManifestHasNoMetaData() {
        // The meta-data is removed, and mIsReadMetadata is reset so that NotificationUtility does
        // not treat the meta-data as already read.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        UnityHost.setField(NotificationUtility.class.getName(), "mIsReadMetadata", false);
        plugin.scheduleLocalNotification("Daily bonus", "Come and get it", System.currentTimeMillis() + 60_000, "daily", 1, 7, "");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        UnityHost.idle();

        // With no meta-data present, the small icon is expected to fall back to the application's
        // own icon.
        assertEquals(activity.getApplicationInfo().icon, shadowOf(notifications).getNotification(7).getSmallIcon().getResId());
    }

    @Test
    public void cancelByLabelAndCancelAll() {
        long at = System.currentTimeMillis() + 60_000;
        plugin.scheduleLocalNotification("A", "a", at, "a", 1, 1, "");
        plugin.scheduleLocalNotification("B", "b", at, "b", 1, 2, "");
        plugin.scheduleLocalNotification("C", "c", at, "c", 1, 3, "");
        // Each label gets its own alarm, so three labels give three alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Cancelling by label removes only the "a" alarm, which takes the count from 3 to 2.
        plugin.cancelLocalNotification("a");
        assertEquals(2, alarms.getScheduledAlarms().size());

        plugin.cancelAllLocalNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void permissionAndExactAlarmSettings() {
        assertTrue(plugin.canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(plugin.canScheduleExactAlarms());
        // Android 12 (API 31) でも、許可がなければアラームを設定しない
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced only while scheduling runs, and the finally block restores it so that
        // other tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);
        try {
            plugin.scheduleLocalNotification("A", "a", System.currentTimeMillis() + 60_000, "a", 1, 1, "");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exact alarms are not allowed, so no alarm may be set.
        assertEquals(0, alarms.getScheduledAlarms().size());

        assertTrue(plugin.isNotificationAuthorized());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(plugin.isNotificationAuthorized());

        // The request is expected to ask for POST_NOTIFICATIONS with request code 101.
        plugin.requestPermission();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The settings screen is started from the application, so the intent is read from the
        // application's shadow and not from the activity's.
        plugin.openExactAlarmSettings();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}

/*
 * End-to-end Robolectric tests for OmotenashiPush, run against a local OmotenashiServer. Setup
 * clears the ApiClient singleton and the token and country on PushInternal, launches the activity
 * and initializes OmotenashiBase. It then starts the server at the base's URL and initializes
 * push, idling after each init. Helpers are used to convert first, appear to be in the background,
 * schedule a notification one hour ahead, drain stored notifications, clear alarms, read the last
 * Unity message for a callback, and tap a notification. The tests cover local notifications being
 * posted or sent to Unity, replacement by label, cancellation, rescheduling after boot or an
 * update, remote messages, and token, country and enabled flags being sent to the server.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.zenvanex.testing.UnityHost;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.server.OmotenashiServer;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiPushTest {
    private Activity activity;
    private OmotenashiBase base;
    private OmotenashiPush push;
    private OmotenashiServer server;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // These are static and long-lived singletons, and without this reset a token, country or
        // client from an earlier test would leak into this one.
        UnityHost.setField("jp.zenvanex.omotenashi.core.ApiClient", "sInstance", null);
        UnityHost.setField(PushInternal.getInstance(), "_token", null);
        UnityHost.setField(PushInternal.getInstance(), "_country", null);
        activity = UnityHost.launch();
        base = new OmotenashiBase();
        base.initialize();
        UnityHost.idle();
        // The server can start only once base.initialize has run, because that is when the server
        // URL is known.
        server = OmotenashiServer.start(base.getServerUrl());
        push = new OmotenashiPush(base);
        push.initialize("api-key", "project-id", "app-id", "sender-id");
        UnityHost.idle();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        // Each test starts its own server, so this one is closed before the next begins.
        server.close();
    }

    private void convert() {
        base.sendConversion("install");
        // The conversion counts as done when an app viewer id exists, and in the tests that use
        // this helper it is request 0 on the server.
        UnityHost.waitFor(() -> !Omotenashi.getAppViewerId().isEmpty());
    }

    private void inBackground() {
        // A non-interactive screen is what makes the tests treat the app as being in the
        // background, so only then is a notification posted.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private void schedule(String label, String title, String message, int notificationId) {
        // The trigger time is in epoch seconds. For example, 1,000,000,000,000 ms becomes
        // 1,000,000,000 s, plus 3600, which gives 1,000,003,600.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        push.scheduleLocalNotification(label, title, inAnHour, message, LocalNotificationPriority.PRIORITY_VALUE_NORMAL,
                notificationId, "", "{\"reward\":1}");
    }

    private List<PushLocalDataModel> stored() {
        List<PushLocalDataModel> models = new ArrayList<>();
        Iterator<PushLocalDataModel> iterator = new NotificationPool(activity).getNotificationObjectListIterator();
        while (iterator.hasNext()) {
            models.add(iterator.next());
        }
        // The iterator must have closed its cursor once it has been read to the end.
        assertTrue(((Cursor) ReflectionHelpers.getField(iterator, "_cursor")).isClosed());
        return models;
    }

    private void clearAlarms() {
        // Cancelling by each alarm's PendingIntent plays the part of a reboot or update wiping the
        // alarms, while the stored records remain.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
    }

    private String lastMessageOf(String method) {
        String last = null;
        for (String message : UnityHost.unityMessages()) {
            if (message.startsWith("OmotePlugin." + method + ": ")) {
                // The prefix is "OmotePlugin." (12 characters), then the method name, then ": " (2
                // characters). For "CallbackOnTokenReceived" (23 characters), the parameter starts
                // at 23 + 14 = 37. If nothing matches, null is returned.
                last = message.substring(method.length() + 14);
            }
        }
        return last;
    }

    /** Taps the notification: AppLauncherActivity opens the game, which then calls focus(). */
    private Intent tap(int notificationId) {
        // The notification's content intent carries the intent that AppLauncherActivity receives
        // when it is opened.
        Intent launcherIntent = shadowOf(shadowOf(notifications).getNotification(notificationId).contentIntent).getSavedIntent();
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class, launcherIntent).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        push.focus();
        UnityHost.idle();
        return started;
    }

    @Test
    public void scheduledNotificationIsStoredAndPostedInBackground() throws Exception {
        schedule("login", "Login bonus", "Your bonus is waiting", 5);

        PushLocalDataModel model = stored().get(0);
        assertEquals("login", model.getId());
        assertEquals("Login bonus", model.getTitle());
        assertEquals("Your bonus is waiting", model.getMessage());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(model.getTimeInMillis(), alarm.getTriggerAtMs());
        // The stored model, its scheduledAt time and the alarm all agree on the trigger time in
        // milliseconds.
        assertEquals(model.getScheduledAt().getTimeInMillis(), model.getTimeInMillis());

        inBackground();
        alarms.fireAlarm(alarm);
        UnityHost.idle();

        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("Login bonus", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your bonus is waiting", shadowOf(posted).getContentText().toString());
        // Posting the notification removes its stored record.
        assertTrue(stored().isEmpty());

        Intent started = tap(5);
        assertEquals("jp.co.zenvanex.umamusume_activity.UmamusumeActivity", started.getComponent().getClassName());
        JSONObject launch = new JSONObject(lastMessageOf("CallbackOnLaunchFromLocalNotification"));
        assertEquals("login", launch.getString("label"));
        assertEquals("Login bonus", launch.getString("title"));
        assertEquals("{\"reward\":1}", launch.getString("extra"));
        // The tap reports the launch to Unity with label, title and extra, and it also removes the
        // notification.
        assertNull(shadowOf(notifications).getNotification(5));
    }

    @Test
    public void notificationInForegroundGoesToUnityInstead() throws Exception {
        schedule("login", "Login bonus", "Your bonus is waiting", 5);
        // Without inBackground the app counts as being in the foreground, so nothing is posted and
        // Unity gets the callback instead.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        UnityHost.idle();

        assertEquals(0, shadowOf(notifications).size());
        JSONObject received = new JSONObject(lastMessageOf("CallbackOnReceivedLocalNotificationInForeground"));
        assertEquals("login", received.getString("label"));
        assertEquals("Your bonus is waiting", received.getString("message"));
    }

    @Test
    public void sameLabelReplacesCancelRemovesAndRescheduleRestores() {
        schedule("login", "Login bonus", "old", 5);
        // Scheduling the same label again replaces the earlier entry, so four calls leave three
        // records and only the "new" message.
        schedule("login", "Login bonus", "new", 5);
        schedule("stamina", "Stamina", "full", 6);
        schedule("event", "Event", "starts", 7);
        assertEquals(3, stored().size());
        assertEquals(List.of("new"), stored().stream().filter(m -> m.getId().equals("login")).map(PushLocalDataModel::getMessage).collect(Collectors.toList()));

        push.cancelLocalNotification("login");
        assertEquals(2, stored().size());
        // Cancelling by label removes both the stored record and its alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // 再起動でアラームは消えるが、保存された予約から再設定される
        clearAlarms();
        // After boot, the alarms are set again from the two stored records.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        UnityHost.idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // アプリの更新でも（MY_PACKAGE_REPLACED に UID はない。PACKAGE_REPLACED では自分の UID のときだけ）
        clearAlarms();
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.getPackageName()));
        UnityHost.idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        clearAlarms();
        NotificationResetReceiver receiver = new NotificationResetReceiver();
        // A uid other than the app's own is ignored and gives 0 alarms, while the app's own uid
        // restores both alarms.
        receiver.onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, activity.getApplicationInfo().uid + 1));
        assertEquals(0, alarms.getScheduledAlarms().size());
        receiver.onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, activity.getApplicationInfo().uid));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling all clears both the stored records and every alarm.
        push.cancelAllLocalNotification();
        assertTrue(stored().isEmpty());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void remoteMessageInBackgroundIsPostedAndItsLaunchReported() throws Exception {
        convert();
        inBackground();
        PushRemoteListenerService service = Robolectric.setupService(PushRemoteListenerService.class);
        // Two messages arrive, but the second one, with empty text, is expected to post nothing,
        // so only notification 9 appears.
        service.onMessageReceived(new RemoteMessage(Map.of(
                "message", "{\"id\":\"m-1\",\"notification_id\":\"9\",\"message\":\"New event!\"}",
                "extra", "{\"campaign\":\"c-1\"}"), RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
        service.onMessageReceived(new RemoteMessage(Map.of(
                "message", "{\"id\":\"m-2\",\"notification_id\":\"10\",\"message\":\"\"}"),
                RemoteMessage.PRIORITY_NORMAL, RemoteMessage.PRIORITY_NORMAL));
        UnityHost.idle();

        assertEquals(1, shadowOf(notifications).size());
        assertEquals("New event!", shadowOf(shadowOf(notifications).getNotification(9)).getContentText().toString());

        tap(9);
        JSONObject launch = new JSONObject(lastMessageOf("CallbackOnLaunchFromPushNotification"));
        // The id reported at launch is notification_id "9", not the message id "m-1", and extra is
        // passed through as a JSON string.
        assertEquals("9", launch.getString("id"));
        assertEquals("New event!", launch.getString("message"));
        assertEquals("c-1", new JSONObject(launch.getString("extra")).getString("campaign"));
        assertEquals(0, shadowOf(notifications).size());
        // The tap also sends a LaunchFromNotification action, which becomes request 1 after the
        // conversion.
        UnityHost.waitFor(() -> server.requests().size() == 2);
        assertTrue(server.requests().get(1).contains("\"action\":\"LaunchFromNotification\""));
    }

    @Test
    public void remoteMessageInForegroundGoesToUnity() throws Exception {
        Robolectric.setupService(PushRemoteListenerService.class).onMessageReceived(new RemoteMessage(Map.of(
                "message", "{\"id\":\"m-1\",\"notification_id\":\"9\",\"message\":\"New event!\"}"),
                RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
        UnityHost.idle();

        // In the foreground, nothing is posted and the message goes to Unity with its id.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("9", new JSONObject(lastMessageOf("CallbackOnReceivedPushNotificationInForeground")).getString("id"));
    }

    @Test
    public void startPushSendsTokenAndCountryOnce() throws Exception {
        convert();
        push.startPush("JP");
        // This moves the main looper's clock ahead one second, so work that was posted with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UnityHost.waitFor(() -> lastMessageOf("CallbackOnNotificationCountryChanged") != null);

        String token = lastMessageOf("CallbackOnTokenReceived");
        assertEquals("{\"result\":\"1\"}", lastMessageOf("CallbackOnNotificationCountryChanged"));
        // Request 1 is the token registration, which carries the token as itemName.
        assertTrue(server.requests().get(1).contains("\"itemName\":\"" + token + "\""));

        // updateCountry with the country that is already set sends nothing, so the new token
        // produces request 2 with "token-2" and "JP" as orderId.
        push.updateCountry("JP");
        UnityHost.idle();
        Robolectric.setupService(PushRemoteListenerService.class).onNewToken("token-2");
        UnityHost.waitFor(() -> server.requests().size() == 3);
        assertEquals("token-2", lastMessageOf("CallbackOnTokenReceived"));
        assertTrue(server.requests().get(2).contains("\"itemName\":\"token-2\"") && server.requests().get(2).contains("\"orderId\":\"JP\""));
        // The first token was reported to Unity only once.
        assertEquals(1, UnityHost.unityMessages().stream().filter(m -> m.contains("CallbackOnTokenReceived: " + token)).count());
    }

    @Test
    public void notificationsEnabledIsKeptAndSent() throws Exception {
        convert();
        push.setNotificationsEnabled(false);
        UnityHost.waitFor(() -> lastMessageOf("CallbackOnNotificationEnableChanged") != null);

        assertFalse(push.isNotificationsEnabled());
        assertEquals("{\"result\":\"1\"}", lastMessageOf("CallbackOnNotificationEnableChanged"));
        // The disabled state reaches the server as itemName "OFF".
        assertTrue(server.requests().get(1).contains("\"itemName\":\"OFF\""));
    }

    @Test
    public void initializeOnAndroid14ForAnAppTargeting34() {
        // This property makes Robolectric check receiver export flags, and with target SDK 34 the
        // test passes only if initialize does not throw. The finally block clears the property for
        // other tests.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        activity.getApplicationInfo().targetSdkVersion = 34;
        try {
            push.initialize("api-key", "project-id", "app-id", "sender-id");
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void channelExactAlarmPermissionAndSettings() {
        // The primary channel exists after setup and is named "Default".
        assertEquals("Default", notifications.getNotificationChannel(NotifierUtility.PRIMARY_CHANNEL).getName().toString());
        // Exact alarms are not allowed until the shadow setting is turned on.
        assertFalse(push.canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(push.canScheduleExactAlarms());

        push.openExactAlarmSettings();
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}

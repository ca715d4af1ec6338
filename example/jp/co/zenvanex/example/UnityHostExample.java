/*
 * Drives the game's plug-ins end to end in a Robolectric environment from one method: it launches
 * the activity, allows exact alarms and posts a sticky battery intent, then calls each plug-in the
 * way the game's scripts would. Every call here that takes a Context or Activity gets that same
 * activity. After waiting until two expected messages appear in the Unity message log, it turns
 * the screen off, fires every scheduled alarm, and prints the message log, the posted
 * notifications and the requests the local server recorded. The server is started after initialize
 * and an idle pass and before the first send, so it is running when the conversion and session are
 * sent.
 */
package jp.co.zenvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.co.valdanix.unity.fcm.NotificationPlugin;
import jp.co.zenvanex.b.AABB;
import jp.co.zenvanex.b.BBCC;
import jp.co.zenvanex.iabplugin.IABPlugin;
import jp.co.zenvanex.iabplugin.InitializeCallback;
import jp.co.zenvanex.iabplugin.QueryInventoryCallback;
import jp.co.zenvanex.nativetask.NativePlugin.NativePlugin;
import jp.co.zenvanex.testing.UnityHost;
import jp.co.zenvanex.umamusume.SavePictureFile;
import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;
import jp.zenvanex.omotenashi.server.OmotenashiServer;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Unity's part (it is no test and asserts nothing): Android launches the game, the game's scripts call each
 * plug-in once or twice, and what came back is printed. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Android: launches the game; the user has allowed exact alarms; the battery reports its state
        UmamusumeActivity activity = Robolectric.buildActivity(UmamusumeActivity.class).setup().get();
        // Lets any exact-alarm permission check made by the plug-ins see true; it is set before
        // any plug-in is called.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The intent is sticky, so it stays after the broadcast: a receiver registered later for
        // ACTION_BATTERY_CHANGED, or a registerReceiver call with a null receiver, still gets it
        // with level 80 and status 2.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("status", 2));
        // Trigger time one minute (60,000 ms) after now, in milliseconds since the epoch; both
        // local notifications use it, and the second converts it to seconds.
        long inAMinute = System.currentTimeMillis() + 60_000;

        // The game's scripts
        NotificationPlugin fcm = NotificationPlugin.getInstance(activity, "NotificationManager");
        fcm.initialize();
        // Takes the trigger time in milliseconds, unlike the push plug-in call further down.
        fcm.scheduleLocalNotification("Daily bonus", "Your daily bonus is ready", inAMinute, "daily", 1, 1, "");

        OmotenashiBase omotenashi = new OmotenashiBase();
        omotenashi.initialize();
        UnityHost.idle();
        // Started from the URL the client reports after initialize and the idle pass, and before
        // sendConversion, so it is running when the requests are sent.
        OmotenashiServer server = OmotenashiServer.start(omotenashi.getServerUrl());
        omotenashi.sendConversion("install");
        omotenashi.sendSession("ucl-api-key", "ucl-version-key");
        OmotenashiPush push = new OmotenashiPush(omotenashi);
        push.initialize("api-key", "project-id", "app-id", "sender-id");
        push.updateCountry("JP");
        // Integer division turns milliseconds into whole seconds, e.g. 90,500 ms becomes 90, so
        // this trigger can land up to a second earlier than the other notification's.
        push.scheduleLocalNotification("stamina", "Stamina", inAMinute / 1000, "Your stamina is full", 2, 2, "", "{}");

        // create is called before getInstance is first used by the next two calls.
        IABPlugin.Companion.create(activity);
        // Results are not read from these callbacks; the wait below looks for
        // QueryInventorySucceeded in the Unity message log instead.
        IABPlugin.Companion.getInstance().init("app-public-key", true, new InitializeCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        IABPlugin.Companion.getInstance().queryInventory(new String[] {"gem_100"}, new QueryInventoryCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        NativePlugin.SetStringToClipboard("friend code 1234");
        NativePlugin.ShowToast("Saved");
        System.out.println("battery level " + NativePlugin.GetBatteryLevel() + ", network type " + NativePlugin.GetNetworkType());
        System.out.println("SavePictureFile: " + SavePictureFile.SaveFile(activity, "Pictures/Umamusume", "shot", "png", new byte[] {1, 2, 3}));
        // The call runs on its own thread, and join below blocks the test thread until that
        // thread's run finishes; the two overrides only print what they are given.
        Thread unityThread = new Thread(() -> new AABB().A(activity, "api-key", "nonce-1234", new BBCC() {
            @Override
            public void A(String jwsResult) {
                System.out.println("AABB: " + jwsResult);
            }

            @Override
            public void B(String message) {
                System.out.println("AABB error: " + message);
            }
        }, 10));
        unityThread.start();
        unityThread.join();

        // Blocks until the logged messages include one containing
        // CallbackOnNotificationCountryChanged and one containing QueryInventorySucceeded; only
        // then are alarms inspected and fired.
        UnityHost.waitFor(() -> UnityHost.unityMessages().stream().anyMatch(m -> m.contains("CallbackOnNotificationCountryChanged"))
                && UnityHost.unityMessages().stream().anyMatch(m -> m.contains("QueryInventorySucceeded")));

        // Android: the alarms go off while the game is in the background
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("alarms set:");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm's trigger time and the intent saved in its PendingIntent, read from the
            // shadows before any alarm fires.
            System.out.println("  at " + alarm.getTriggerAtMs() + " " + shadowOf(alarm.operation).getSavedIntent());
        }
        // The screen is marked non-interactive before firing, so code run by the alarms that asks
        // PowerManager.isInteractive gets false.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Fires the next alarm until none is scheduled, checking again each time, so an alarm
        // scheduled while another fires is fired as well.
        while (shadowOf(alarmManager).peekNextScheduledAlarm() != null) {
            shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        }
        UnityHost.idle();

        System.out.println("UnitySendMessage:");
        UnityHost.unityMessages().forEach(message -> System.out.println("  " + message));
        System.out.println("notifications posted:");
        for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        System.out.println("requests the Omotenashi server received:");
        server.requests().forEach(request -> System.out.println("  " + request));
        // Closed only after its recorded requests have been printed.
        server.close();
    }
}

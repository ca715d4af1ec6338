/*
 * Bridges Unity calls to the static Push API for remote and local notifications. As the
 * PushCallback, it also forwards notification events to the "OmotePlugin" game object as JSON
 * strings. Both initialize methods need OmotenashiBase to have created its core first; they
 * register this object as the callback and then process the current intent. Most commands move to
 * the UI thread through runOnUiThread. canScheduleExactAlarms and isNotificationsEnabled run on
 * the caller's thread and return directly. Event payloads are built as string maps and serialized
 * by createJson.
 */
package jp.zenvanex.omotenashi.unity;

import android.app.Activity;
import android.text.format.DateFormat;

import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UnityからAndroidネイティブのプッシュ通知・ローカル通知機能を呼び出すブリッジです。
 * 通知関連のイベントはUnity側に送信されます。
 */
public class OmotenashiPush implements PushCallback {

    // プッシュ通知受信時のコールバック
    private static final String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND
        = "CallbackOnReceivedPushNotificationInForeground";
    /**
     * ローカル通知受信時のコールバック.
     */
    private static final String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND
        = "CallbackOnReceivedLocalNotificationInForeground";
    /**
     * デバイストークン取得イベント.
     */
    private static final String CALLBACK_METHOD_TOKEN_RECEIVED
        = "CallbackOnTokenReceived";
    /**
     * プッシュ通知からのアプリ起動時のコールバック.
     */
    private static final String CALLBACK_METHOD_LAUNCH_PUSH
        = "CallbackOnLaunchFromPushNotification";
    /**
     * ローカル通知からのアプリ起動時のコールバック.
     */
    private static final String CALLBACK_METHOD_LAUNCH_LOCAL
        = "CallbackOnLaunchFromLocalNotification";
    /**
     * プッシュ通知の国データのコールバック.
     */
    private static final String CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED
        = "CallbackOnNotificationCountryChanged";
    /**
     * 通知の受信設定を変更したときのコールバック.
     */
    private static final String CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED
        = "CallbackOnNotificationEnableChanged";

    /**
     * Must match the game object name used by OmotenashiBase and OmotenashiCallback, since all
     * three send to it.
     */
    private static final String SEND_GAME_OBJECT = "OmotePlugin";

    /**
     * JSON keys of the event payloads; the Unity side reads values by these names.
     */
    private static final String MAPDATA_ID = "id";
    private static final String MAPDATA_MESSAGE = "message";
    private static final String MAPDATA_EXTRA = "extra";
    private static final String MAPDATA_SCHEDULE_ID = "scheduleId";
    private static final String MAPDATA_LABEL = "label";
    private static final String MAPDATA_SCHEDULED = "scheduled";
    private static final String MAPDATA_TITLE = "title";
    private static final String MAPDATA_IMAGE = "image";

    /**
     * The core is looked up through base only when initializing, so this object can be built
     * before the core exists.
     */
    private final OmotenashiBase base;

    public OmotenashiPush(OmotenashiBase base) {
        this.base = base;
    }

    /**
     * Passes null options, unlike initialize, which passes FirebaseOptions built from its
     * arguments.
     */
    public void initializeByDefaultFirebase() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(() -> {
            Omotenashi core = base.getCore();
            if (core == null) {
                // The exception is thrown inside the UI-thread task, not back to the Unity caller.
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }
            // The callback is registered before processIntent, so a launch from a notification can
            // be reported through this object.
            Push.initialize(activity.getApplicationContext(), null, OmotenashiPush.this, core);

            Push.processIntent(activity.getApplicationContext());
        });
    }

    public void initialize(
        String apiKey,
        String projectId,
        String applicationId,
        String gcmSenderId
    ) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(() -> {
            Omotenashi core = this.base.getCore();
            if (core == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }
            // The four Unity arguments are copied as they are into the Firebase options.
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .setApplicationId(applicationId)
                .setGcmSenderId(gcmSenderId)
                .build();
            Push.initialize(activity.getApplicationContext(), options, OmotenashiPush.this, core);

            Push.processIntent(activity.getApplicationContext());
        });
    }

    public boolean canScheduleExactAlarms() {
        final Activity activity = UnityPlayer.currentActivity;
        // Queried on the caller's thread so the boolean can be returned to Unity.
        return Push.canScheduleExactAlarms(activity.getApplicationContext());
    }

    public void startPush(final String country) {
        // A null country is dropped without any log.
        if (country == null) {
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.startPush(country));
    }

    public void scheduleLocalNotification(
        final String label,
        final String title,
        final long epochSeconds,
        final String message,
        final int priority,
        final int notificationId,
        final String imagePath,
        final String extraJsonString
    ) {
        // Only title, message and extra are checked; label and imagePath may still be null.
        if ((title == null) || (message == null) || (extraJsonString == null)) {
            OmoteLog.e("\u30ed\u30fc\u30ab\u30eb\u901a\u77e5\u767b\u9332\u6642\u306e\u5f15\u6570\u304c\u4e0d\u6b63\u3067\u3042\u308b\u305f\u3081\u767b\u9332\u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3059");
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            // The instant is absolute, so the calendar's default time zone changes only how its
            // fields read; 1700000000 seconds becomes 1700000000000 ms.
            Calendar utcCalendar = Calendar.getInstance();
            // 秒単位のエポック時刻をミリ秒に変換して設定する
            utcCalendar.setTimeInMillis(epochSeconds * 1000);
            // The integer priority from Unity is turned into a LocalNotificationPriority before
            // scheduling.
            Push.scheduleLocalNotification(
                activity.getApplicationContext(),
                label,
                title,
                utcCalendar,
                message,
                LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                notificationId,
                imagePath,
                extraJsonString
            );
        });
    }

    public void cancelLocalNotification(final String label) {
        // A null label is logged and no cancel is attempted.
        if (label == null) {
            OmoteLog.e("\u30ed\u30fc\u30ab\u30eb\u901a\u77e5\u30ad\u30e3\u30f3\u30bb\u30eb\u306e\u30e9\u30d9\u30eb\u304c\u4e0d\u6b63\u3067\u3042\u308b\u305f\u3081\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u305b\u3093");
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.cancelLocalNotification(activity.getApplicationContext(), label));
    }

    public void cancelAllLocalNotification() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.cancelAllLocalNotification(activity.getApplicationContext()));
    }

    public void rescheduleLocalNotification() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.rescheduleLocalNotification(activity.getApplicationContext()));
    }

    public void setNotificationsEnabled(boolean isEnabled) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.setNotificationsEnabled(activity.getApplicationContext(), isEnabled));
    }

    public boolean isNotificationsEnabled() {
        final Activity activity = UnityPlayer.currentActivity;
        // Reports the remote-notification setting, read directly on the caller's thread.
        return Push.isRemoteNotificationEnabled(activity.getApplicationContext());
    }

    public void focus() {
        final Activity activity = UnityPlayer.currentActivity;
        // Repeats the processIntent step that both initialize methods perform after setup.
        activity.runOnUiThread(() -> Push.processIntent(activity.getApplicationContext()));
    }

    // デバイストークンを受け取ったらUnity側に送信する
    @Override
    public void onRegistrationTokenReceived(final String token) {
        final Activity activity = UnityPlayer.currentActivity;
        // The token is forwarded from the UI thread.
        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_TOKEN_RECEIVED, token));
    }

    @Override
    public void onLaunchFromRemotePushNotification(final PushRemoteDataModel notificationData,
                                                   final JSONObject extra
    ) {
        final Map<String, String> messages = new HashMap<>();
        messages.put(MAPDATA_ID, notificationData.getNotificationId());
        messages.put(MAPDATA_MESSAGE, notificationData.getMessage());
        // The extra key is left out when the data has no extra.
        if (notificationData.getExtra() != null) {
            messages.put(MAPDATA_EXTRA, notificationData.getExtra().toString());
        }
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_LAUNCH_PUSH, createJson(messages));
    }

    @Override
    public void onLaunchFromLocalNotification(final PushLocalDataModel model) {
        // Formats the scheduled time as a date and time with a literal 'T' and no zone offset.
        final String scheduledAt = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", model.getScheduledAt()).toString();

        final Map<String, String> messages = new HashMap<>();
        messages.put(MAPDATA_SCHEDULE_ID, model.getScheduledId());
        // The label key is filled from the model's id.
        messages.put(MAPDATA_LABEL, model.getId());
        messages.put(MAPDATA_SCHEDULED, scheduledAt);
        messages.put(MAPDATA_TITLE, model.getTitle());
        messages.put(MAPDATA_MESSAGE, model.getMessage());
        // Launch events carry title and image; the foreground local event leaves them out.
        messages.put(MAPDATA_IMAGE, model.getImagePath());
        messages.put(MAPDATA_EXTRA, model.getExtraString());
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT,
            CALLBACK_METHOD_LAUNCH_LOCAL, createJson(messages));
    }

    @Override
    public void onRemoteNotificationReceivedInForeground(final PushRemoteDataModel model) {
        final Map<String, String> messages = new HashMap<>();
        messages.put(MAPDATA_ID, model.getNotificationId());
        messages.put(MAPDATA_MESSAGE, model.getMessage());
        if (model.getExtra() != null) {
            messages.put(MAPDATA_EXTRA, model.getExtra().toString());
        }
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT,
            CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND, createJson(messages));
    }

    @Override
    public void onLocalNotificationReceivedInForeground(final PushLocalDataModel model) {
        final String scheduledAt = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", model.getScheduledAt()).toString();

        final Map<String, String> messages = new HashMap<>();
        messages.put(MAPDATA_SCHEDULE_ID, model.getScheduledId());
        messages.put(MAPDATA_LABEL, model.getId());
        messages.put(MAPDATA_SCHEDULED, scheduledAt);
        messages.put(MAPDATA_MESSAGE, model.getMessage());
        messages.put(MAPDATA_EXTRA, model.getExtraString());
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT,
            CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND, createJson(messages));
    }

    /**
     * Background remote notifications are not forwarded to Unity.
     */
    @Override
    public void onRemoteNotificationReceivedInBackground(final PushRemoteDataModel model) {
        // do nothing
    }

    /**
     * Background local notifications are not forwarded to Unity.
     */
    @Override
    public void onLocalNotificationReceivedInBackground(final PushLocalDataModel model) {
        // do nothing
    }

    @Override
    public void onNotificationEnableChanged(final Result result) {
        Map<String, String> messages = new HashMap<>();
        // Sends the result's numeric value as a string under the key "result".
        messages.put("result", String.valueOf(result.getResultValue()));
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED, createJson(messages));
    }

    @Override
    public void onNotificationCountryChanged(final Result result) {
        Map<String, String> messages = new HashMap<>();
        messages.put("result", String.valueOf(result.getResultValue()));
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED, createJson(messages));
    }

    public void updateCountry(final String countryCode) {
        // A null country code is dropped without any log.
        if (countryCode == null) {
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.updateCountry(countryCode));
    }

    public void openExactAlarmSettings() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> Push.openExactAlarmSettings(activity.getApplicationContext()));
    }

    /**
     * Same behavior as OmotenashiCallback.createJson; with org.json, putting a null value removes
     * the key, so a null field such as image is left out of the JSON.
     */
    private String createJson(final Map<String, String> messages) {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : messages.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", entry.getKey(), entry.getValue());
            }
        }
        return jsonObject.toString();
    }
}

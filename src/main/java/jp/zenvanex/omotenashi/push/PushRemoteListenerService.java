/*
 * Receives Firebase Cloud Messaging events. A new token is forwarded for registration. Each data
 * message is rebuilt into one JSON object, turned into a PushRemoteDataModel and handed to the
 * registered callback on the main thread. Unless the message is silent or the app is in the
 * foreground, it is also shown as a tray notification; tapping it opens the launcher activity with
 * the payload as extras. A parse failure is logged and ends handling of that message.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモート通知受信サービス
 */
public class PushRemoteListenerService extends FirebaseMessagingService {
    public PushRemoteListenerService() {
        super();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        OmoteLog.i("onNewToken received null string");

        PushInternal.getInstance().registerTokenToOmotenashi(token);
    }

    /**
     * Used only for the verbose log line; any value other than high or normal prints as unknown.
     */
    private String getPriorityString(int priority) {
        switch(priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "PRIORITY_HIGH";
            case RemoteMessage.PRIORITY_NORMAL:
                return "PRIORITY_NORMAL";
            default:
                return "PRIORITY_UNKNOWN";
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Each data value is a JSON string. For example, message =
        // {"notification_id":"12","message":"Hi"} is parsed back into an object under the same
        // key, so the model sees nested objects.
        Map<String, String> info = message.getData();
        int originalPriority = message.getOriginalPriority();
        int priority = message.getPriority();

        ConfigModel configModel = new ConfigModel(getApplicationContext());
        OmoteLog.v("Remote Notification Received: %s", info.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s", getPriorityString(originalPriority), getPriorityString(priority));

        try {
            String jsonDataMessage = info.get("message");
            String jsonDataV2 = info.get("v2");
            String jsonDataExtra = info.get("extra");

            // The message entry is required; v2 and extra are added only when present.
            if (jsonDataMessage == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            JSONObject jsonData = new JSONObject();
            JSONObject jsonObjectMessage = new JSONObject(jsonDataMessage);
            jsonData.put("message", jsonObjectMessage);
            if (jsonDataV2 != null) {
                JSONObject jsonObjectV2 = new JSONObject(jsonDataV2);
                jsonData.put("v2", jsonObjectV2);
            }
            if (jsonDataExtra != null) {
                JSONObject jsonObjectExtra = new JSONObject(jsonDataExtra);
                jsonData.put("extra", jsonObjectExtra);
            }
            final PushRemoteDataModel model = new PushRemoteDataModel(jsonData);
            // The foreground state is read once and captured here. The callback and the tray
            // decision below therefore use the same value, even though the callback runs later on
            // the main thread.
            final boolean isAppForeground = AppForegroundDetector.isAppForeground(getApplicationContext());
            final PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isAppForeground) {
                        callback.onRemoteNotificationReceivedInForeground(model);
                    } else {
                        callback.onRemoteNotificationReceivedInBackground(model);
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // `message`が空のときはsilent pushなので何もせずに終了する
            if (TextUtils.isEmpty(jsonObjectMessage.getString("message"))) {
                // Reached when the inner message text is empty. A missing inner message key
                // instead makes getString throw JSONException, which the catch below logs, so such
                // payloads reach the callback but are never shown.
                OmoteLog.v("type of this Remote Notification is silent.");
                return;
            }

            // アプリがフォアグランドのときはシステムtray表示をしない
            if (isAppForeground) {
                return;
            }

            Context applicationContext = getApplicationContext();
            // SINGLE_TOP with CLEAR_TOP reuses an existing launcher activity instead of stacking a
            // new one. NEW_TASK is needed because a service, not an activity, starts it.
            Intent intent = new Intent()
                    .setClassName(applicationContext.getPackageName(), AppLauncherActivity.class.getCanonicalName())
                    .setAction(NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(AppLaunchIntentFactory.createBundleExtra(model)); // リモート通知のパラメータもIntentに含めておく。

            PushRemoteNotifier notifier = new PushRemoteNotifier(applicationContext, model, intent);
            notifier.show(configModel);
        } catch (JSONException | ParseException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}

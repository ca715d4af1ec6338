/*
 * Receives the broadcast from a fired local-notification alarm and handles the model carried in
 * its LOCAL_DATA_KEY extra. It first lets PushInternal cancel the alarm's PendingIntent and remove
 * its DB row, then parses the model and prunes past and duplicate entries. It tells the callback
 * whether the app was in the foreground, and only when it was not does it show a tray notification
 * that opens AppLauncherActivity.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの任意の時刻にPush通知を送るためのBroadcastReceiver
 * @hide
 */
public class PushLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        OmoteLog.d("Local Notification Received.");

        // A null context or intent, or an intent with no action, is ignored; the action is later
        // needed to find the DB row and build the launch intent.
        if (context == null || intent == null || intent.getAction() == null) {
            OmoteLog.d("Received null context or intent.");
            return;
        }

        final String envelop = intent.getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY);

        // Without the JSON extra nothing is completed, so the DB row stays.
        if(envelop == null){
            return;
        }

        // Completion runs before parsing, so the row is removed even when the JSON then fails to
        // parse.
        PushInternal.completeLocalNotification(context, intent.getAction());

        OmoteLog.d(envelop);

        try {
            final JSONObject jobject = new JSONObject(envelop);
            PushLocalDataModel pushLocalDataModel = new PushLocalDataModel(jobject);

            //1つの通知IDからの通知がList内に二つ以上ある場合、過去のものは削除（リピート機能用）
            PushInternal.removePassedAndSameNotification(context, pushLocalDataModel);

            // Foreground state is read once and picks both the callback method and whether a tray
            // notification is shown.
            final boolean isForeground = AppForegroundDetector.isAppForeground(context);

            // Null until initialize has stored a non-null callback; the tray notification below is
            // still shown then.
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {

                // Local Notification received callback
                if(isForeground){
                    callback.onLocalNotificationReceivedInForeground(pushLocalDataModel);
                }else{
                    callback.onLocalNotificationReceivedInBackground(pushLocalDataModel);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // In the foreground only the callback is told; no tray notification is shown.
            if (isForeground) {
                return;
            }

            Intent notificationIntent = new Intent();
            // The original action is copied so the launch carries the same label-based action as
            // the alarm.
            notificationIntent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
            notificationIntent.setAction(intent.getAction());
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP with CLEAR_TOP reuses a running launcher activity; NEW_TASK is needed to
            // start an activity from a receiver context.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final String action = intent.getAction();
            notificationIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(action, pushLocalDataModel));

            // Shows the tray notification with the notificationIntent, using settings from
            // ConfigModel.
            PushLocalNotifier notifier = new PushLocalNotifier(context, pushLocalDataModel, notificationIntent);
            notifier.show(new ConfigModel(context));

        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }

    }

}

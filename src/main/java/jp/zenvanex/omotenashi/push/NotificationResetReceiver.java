/*
 * Broadcast receiver that asks PushInternal to reschedule local notifications when an action can
 * invalidate scheduled alarms. These are boot, time, time zone or date changes, this app's own
 * update, a custom re-register action, the exact-alarm permission change on Android 12 and later,
 * or a package add or replace whose UID is this app's.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * <p>端末再起動時やタイムゾーン更新時に、Local Notificationを再設定させる</p>
 */
public class NotificationResetReceiver extends BroadcastReceiver {

    /**
     * Custom action that lets other code force a reschedule through this receiver.
     */
    public static final String REREGISTER_NOTIFICATION_INTENT = "jp.co.zenvanex.omotenashi.ResetNotification";

    private static final List<String> _actionsList = Collections.unmodifiableList(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            REREGISTER_NOTIFICATION_INTENT));
    private static final List<String> _packageActionsList = Collections.unmodifiableList(Arrays.asList(
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED));

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // TextUtils.isEmpty covers both a null and an empty action, so neither reaches the
        // matching below.
        if (TextUtils.isEmpty(action)) {
            OmoteLog.d("Received broadcast: Empty");
            return;
        }
        OmoteLog.d("Received broadcast:" + action);

        if (doesActionNeedToReRegister(action, context, intent)) {
            PushInternal.rescheduleLocalNotification(context);
        }
    }

    private boolean doesActionNeedToReRegister(String action, Context context, Intent intent) {
        // registerしなおす必要があるIntentのリストに合致した場合trueを返す

        // Android 12以降の場合
        // Alarmの権限設定が変更されたことを検知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && TextUtils.equals(action, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
            OmoteLog.d("ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
            return true;
        }

        for (String item : _actionsList) {
            if (TextUtils.equals(item, action)) {
                return true;
            }
        }

        for (String item : _packageActionsList) {
            if (TextUtils.equals(item, action)) {
                // Package broadcasts arrive for any package, so only one whose EXTRA_UID equals
                // this app's uid counts. A missing UID defaults to -1 and returns false at once,
                // without checking the remaining package actions.
                final int extraUid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                if (extraUid == -1) {
                    return false;
                }
                if (extraUid == context.getApplicationInfo().uid) {
                    return true;
                }
            }
        }
        return false;
    }

}

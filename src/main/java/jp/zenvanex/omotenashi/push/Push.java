/*
 * Static entry point for the push features, passing each call to PushInternal. Setup, enable
 * state, country and token updates and intent processing go through its singleton instance.
 * Exact-alarm checks and local notification scheduling, cancelling and rescheduling use its static
 * methods. It adds no logic beyond converting a millisecond delay into a Calendar and opening the
 * exact-alarm settings screen.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseOptions;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * OmotenashiSDK PushAPI
 * PushNotificationがアプリに対して有効であるかの取得・判定、Pushの起動、各データの更新を行う
 */
public class Push {

    /**
     * <p>Push機能の初期化を行う</p>
     */
    public static void initialize(Context context, FirebaseOptions firebaseOptions, PushCallback callback, Omotenashi omotenashi) {
        PushInternal.getInstance().initialize(context, firebaseOptions, callback, omotenashi);
    }

    /**
     * <p>アプリが正確なアラームをスケジュールできるか</p>
     *
     * @return true: 可能 false: 不可
     */
    public static boolean canScheduleExactAlarms(final Context context){
        return PushInternal.canScheduleExactAlarms(context);
    }

    /**
     * <p>PUSHの受信設定を変更する</p>
     *
     * @param enable 設定値
     */
    public static void setNotificationsEnabled(Context context, boolean enable) {
        PushInternal.getInstance().setNotificationsEnabled(context, enable);
    }

    /**
     * <p>リモート通知が有効であるかを返す</p>
     */
    public static boolean isRemoteNotificationEnabled(Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    /**
     * <p>Pushを開始する</p>
     */
    public static void startPush(final String country) {
        PushInternal.getInstance().startPush(country);
    }

    /**
     * <p>国情報を更新する</p>
     */
    public static void updateCountry(final String country) {
        PushInternal.getInstance().updateCountry(country);
    }

    /**
     * <p>Pushが有効であるかを送信する</p>
     */
    public static void sendIsEnablePush(final boolean enabled) {
        PushInternal.getInstance().sendIsEnablePush(enabled);
    }

    /**
     * <p>ユーザ名及び、Firebaseで用いられるDeviceTokenを送信する</p>
     */
    public static void sendUidAndToken(final String uid, final String token) {
        PushInternal.getInstance().sendUidAndToken(uid, token);
    }

    /**
     * <p>Local Notificationを登録する（whenはミリ秒後）</p>
     */
    public static void scheduleLocalNotification(Context context, String title, String message, long when, String label, LocalNotificationPriority localNotificationPriority, int notificationId, String imagePath, String extra) {
        Calendar calendar = Calendar.getInstance();
        // The delay is truncated to whole seconds and added to the current time, so a when of
        // 90500 gives 90 seconds from now. A delay over Integer.MAX_VALUE seconds does not fit the
        // int cast and wraps, and a negative delay schedules in the past.
        calendar.add(Calendar.SECOND, (int) (when / 1000));
        PushInternal.scheduleLocalNotification(context, title, message, calendar, label, localNotificationPriority, notificationId, imagePath, extra);
    }

    /**
     * <p>Local Notificationを登録する</p>
     */
    public static void scheduleLocalNotification(Context context, String title, String message, Calendar when, String label, LocalNotificationPriority localNotificationPriority, int notificationId, String imagePath, String extra) {
        // The Calendar is passed through as given, so the absolute time is kept.
        PushInternal.scheduleLocalNotification(context, title, message, when, label, localNotificationPriority, notificationId, imagePath, extra);
    }

    /**
     * <p>Local Notificationキャンセル処理を行う</p>
     */
    public static boolean cancelLocalNotification(Context context, String label) {
        return PushInternal.cancelLocalNotification(context, label);
    }

    /**
     * <p>すべてのLocal Notificationキャンセル処理を行う</p>
     */
    public static void cancelAllLocalNotification(Context context) {
        PushInternal.cancelAllLocalNotification(context);
    }

    /**
     * <p>Pushに関連する通知のIntentの処理を行う</p>
     */
    public static void processIntent(Context context) {
        PushInternal.getInstance().processIntent(context);
    }

    /**
     * <p>Localのpushを再度登録する</p>
     */
    public static void rescheduleLocalNotification(Context context) {
        PushInternal.rescheduleLocalNotification(context);
    }

    /**
     * 正確なアラームの許可を管理するSettingを開く
     */
    public static void openExactAlarmSettings(final Context context){
        // The exact-alarm settings action exists only from Android 12, so older versions return
        // without doing anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI opens the screen for this app rather than a general list.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a non-Activity context, such as the application, start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

/*
 * Reports whether the user allows this app's notifications as one of three states, each with a
 * fixed raw value. getCurrentStatus asks AndroidX NotificationManagerCompat through reflection, so
 * the code still runs when that library is absent. It falls back to the platform
 * NotificationManager when reflection fails or returns null.
 */
package jp.co.valdanix.unity.fcm;

import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Method;

public enum NotificationStatus {
    UNKNOWN(-2),
    DENIED(0),
    AUTHORIZED(8);

    private final int value;
    NotificationStatus(int value) {
        this.value = value;
    }
    public int getRawValue() { return value; }

    /**
     * 通知の許可状態を取得する
     * 優先度として1にAndroidXの通知マネージャー, 次点としてAndroidXなしの通知マネージャー
     */
    public static NotificationStatus getCurrentStatus(Context ctx) {
        // The AndroidX answer wins whenever it is non-null, whether it is AUTHORIZED or DENIED.
        NotificationStatus androidXStatus = getCurrentStatusByAndroidX(ctx);
        if (androidXStatus != null) { return androidXStatus; }
        Log.d("use NotificationManager");

        // 次点として通知マネージャーの結果を採用
        NotificationStatus notificationManagerStatus = getCurrentStatusWithoutAndroidX(ctx);
        if (notificationManagerStatus != null) { return notificationManagerStatus; }
        return NotificationStatus.UNKNOWN;
    }

    /**
     * AndroidX マネージャーを利用し、通知の状態を取得する
     */
    private static NotificationStatus getCurrentStatusByAndroidX(Context ctx) {
        // リフレクションを使って動的に機能を使用する
        // 導入時にAndroidXが導入されているかどうかにより、エラーが発生する可能性があるため
        try {
            // Class.forName throws when AndroidX is not bundled, and the catch below turns that
            // into null so the platform path is used.
            Class<?> androidX = Class.forName("androidx.core.app.NotificationManagerCompat");
            // フレフレクションを使用し NotificationManagerCompan のインスタンス取得
            Method getInstance = androidX.getMethod("from", Context.class);
            // from is a static method, so invoke gets null as its receiver.
            Object instance = getInstance.invoke(null, ctx);
            // リフレクションを使用しメソッドを呼び出し、その返り値を取得する
            Method method = androidX.getMethod("areNotificationsEnabled");
            Object value = method.invoke(instance);
            // A null result counts as unavailable and also leads to the fallback.
            if (value == null) { return null; }
            Log.d("use AndroidX NotificationManagerCompat");

            // areNotificationsEnabledを呼び出し、ValueがTrueなら Authorized
            boolean isEnable = (Boolean)value;
            if (isEnable) {
                Log.d("Notification Authorized");
                return AUTHORIZED;
            }

            Log.d("Notification Denied");
            return DENIED;

        }
        catch (Exception e) {
            // Any reflection failure, including a missing method or an exception thrown inside it,
            // is logged and yields null.
            Log.e("can not use NotificationManagerCompat");
            return null;
        }
    }

    /**
     * AndroidXのマネージャーを利用しない場合の通知許可状況が取得
     */
    private static NotificationStatus getCurrentStatusWithoutAndroidX(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.areNotificationsEnabled()) {
            Log.d("Notification Authorized");
            return AUTHORIZED;
        } else {
            Log.d("Notification Denied");
            return DENIED;
        }
    }

}

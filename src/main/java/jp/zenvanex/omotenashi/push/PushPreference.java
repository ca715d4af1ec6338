/*
 * Keeps two persisted push flags in private SharedPreferences. A fixed-name file holds whether
 * notifications are enabled. A file named after the app package holds whether exact alarms could
 * be scheduled at the last check. Comparing that stored flag with the current capability tells
 * callers when local notifications must be scheduled again.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class PushPreference {
    private PushPreference() {
    }

    private static final String PREFERENCES_NAME_FELLO = "com_unicon_ltd_konect_sdk_push";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";

    private static final String KEY_LAST_CAN_EXACT_ALARM = "OMOTENASHI_LAST_CAN_EXACT_ALARM";

    /**
     * True only on Android 12 (API 31) or later, when the stored flag says exact alarms were not
     * allowed and they are allowed now. With nothing stored, the default of true makes this false.
     */
    public static boolean isNeedToReScheduleLocalNotification(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Android 12 未満なら何もしない
            return false;
        }
        return !getLastCanExactAlarm(context) && Push.canScheduleExactAlarms(context);
    }

    private static boolean getLastCanExactAlarm(Context context) {
        return getAppSharedPreferences(context).getBoolean(KEY_LAST_CAN_EXACT_ALARM, true);
    }

    public static void setLastCanExactAlarm(Context context) {
        getAppSharedPreferences(context).edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, Push.canScheduleExactAlarms(context))
                .apply();
    }

    /**
     * Stores false instead of removing the key, so the next check returns true as soon as exact
     * alarms are allowed.
     */
    public static void deleteLastCanExactAlarm(Context context) {
        getAppSharedPreferences(context).edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, false)
                .apply();
    }

    private static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        getFelloSharedPreferences(context).edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * Defaults to true until setNotificationsEnabled has stored a value.
     */
    public static boolean isNotificationsEnabled(Context context) {
        return getFelloSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    private static SharedPreferences getFelloSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }
}

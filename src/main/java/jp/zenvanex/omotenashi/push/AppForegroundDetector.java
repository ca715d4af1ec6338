/*
 * Decides whether the app is in the foreground, as the user sees it, by running three checks in
 * order. The keyguard must not be active, the screen must be interactive, and a running process
 * with FOREGROUND importance must list this app's package. The first check that fails returns
 * false at once, so the process list is only queried when the device is unlocked and awake.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

final class AppForegroundDetector {

    private AppForegroundDetector() {}

    /**
     * Activityがフォアグランドにあるかどうかを返す
     *
     * @param context Application Context
     *
     * @return true: フォアグラウンド / false: バックグラウンド
     */
    /* package */ static boolean isAppForeground(Context context) {
        // keyboardをロック(slide lock, pin lock, pattern lock)している場合
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while a lock screen is up, including swipe, PIN and pattern locks, so an app shown
        // behind the lock still counts as background.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // Lockscreenの場合
        if (isScreenOff(context)) {
            return false;
        }

        // アプリがフォアグラウンドにいるかの判定
        if (!isAppForegroundByProcess(context)) {
            return false;
        }

        return true;
    }

    private static boolean isScreenOff(Context context) {
        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive is false when the device is not ready for user interaction, usually with
        // the screen off, and that case also counts as background.
        return !powermanager.isInteractive();
    }

    @SuppressWarnings("deprecation")
    private static boolean isAppForegroundBeforeKitkat(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        try {
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            if (taskList.size() == 0) {
                return false;
            }

            String packageName = taskList.get(0).topActivity.getPackageName();
            if (packageName == null || !packageName.equals(context.getPackageName())) {
                return false;
            }
        } catch (SecurityException e) {
            return false;
        }

        return true;
    }

    private static boolean isAppForegroundByProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks every running process visible to this app. A match needs both FOREGROUND
        // importance and this package in the process's package list. A foreground process of
        // another app, or this app's own process in the background, therefore both give false.
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo proc : processList) {
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String pkg : proc.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}

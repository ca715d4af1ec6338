/*
 * Reads the push settings once from the <application> meta-data in AndroidManifest.xml and keeps
 * them as immutable fields. The constructor fetches ApplicationInfo with GET_META_DATA and then
 * resolves each setting through its own helper. These settings are the title from the app label,
 * the launch activity from meta-data or the launcher entry, the icon ids, three on/off flags and a
 * channel name. A missing small icon or an unresolvable launch activity throws during
 * construction, while the other settings fall back to defaults. The three flags are later folded
 * into a Notification defaults bitmask.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Iterator;

import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * AndroidManifest.xml からOmotenashi設定値を取得する.
 */
/* package */ class ConfigModel {
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    private static final String KEY_NOTIFICATION_ENABLE_SOUND = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";
    private static final String KEY_NOTIFICATION_ENABLE_VIBRATE = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";
    private static final String KEY_NOTIFICATION_ENABLE_LIGHTS = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    private static final String KEY_NOTIFICATION_CHANNEL_NAME = "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";
    private static final String NOTIFICATION_CHANNEL_DEFAULT_NAME = "Default";

    private final String mNotificationTitle;
    private final String mLaunchActivity;
    private final int mNotificationSmallIcon;
    private final int mNotificationLargeIcon;
    private final boolean mNotificationEnableSound;
    private final boolean mNotificationEnableVibrate;
    private final boolean mNotificationEnableLights;
    private final String mNotificationChannelName;

    /**
     * インスタンス構築時にAndroidManifest.xmlから設定値を読み込みます.
     * 必要な設定項目が存在しない位場合はRuntimeExceptionになります.
     *
     * @param context Context
     */
    /* package */ ConfigModel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo(context, packageManager);

        // The title is the label the system shows for the app, turned into a String.
        this.mNotificationTitle = packageManager.getApplicationLabel(applicationInfo).toString();
        this.mLaunchActivity = getLaunchActivityName(applicationInfo, packageManager, context.getPackageName());
        this.mNotificationSmallIcon = getNotificationSmallIcon(applicationInfo);
        this.mNotificationLargeIcon = getNotificationLargeIcon(applicationInfo);
        this.mNotificationEnableSound = getNotificationEnableSound(applicationInfo);
        this.mNotificationEnableVibrate = getNotificationEnableVibrate(applicationInfo);
        this.mNotificationEnableLights = getNotificationEnableLights(applicationInfo);
        this.mNotificationChannelName = getNotificationChannelNameFromManifest(context, applicationInfo);
    }

    private static String getNotificationChannelNameFromManifest(Context context, ApplicationInfo applicationInfo) {
        // The value may arrive as an Integer resource id or as a String, depending on how the
        // meta-data entry was declared, and each case is handled below.
        Object channelName = applicationInfo.metaData.get(KEY_NOTIFICATION_CHANNEL_NAME);

        if (channelName instanceof Integer) {
            // An Integer is treated as a string resource id. An id that does not name a string
            // resource makes getString throw Resources.NotFoundException.
            return context.getResources().getString((Integer) channelName);
        }
        if (channelName instanceof String) {
            OmoteLog.i("set Notification channel : %s", channelName);
            return (String) channelName;
        }
        // Any other type, or no entry at all, falls back to "Default". A missing entry gives null
        // from get, and null fails both instanceof tests.
        OmoteLog.e("Notification channel name does not defined in resources. Using 'Default'");
        return NOTIFICATION_CHANNEL_DEFAULT_NAME;
    }

    private ApplicationInfo getApplicationInfo(Context context, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Both kinds of failure become IllegalStateException, so the constructor throws one
            // unchecked type for a broken package lookup. The generic catch logs the stack trace
            // first.
            throw new IllegalStateException(String.format("Package (%s) not found.", context.getPackageName()));
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException(String.format("PackageManager is dead"));
        }
    }

    /**
     * AndroidManifest.xmlの <application>配下に設定された設定値 OMOTENASHI_PUSH_LAUNCH_ACTIVITY を取得します。
     * 未設定の場合、LAUNCHER に登録された activity名を返します。
     * @param applicationInfo appliation element tag in AndroidManifest.xml
     * @param packageManager  PackageManager
     * @param packageName     Context.getPackageName()
     * @return launch activity name
     */
    private String getLaunchActivityName(ApplicationInfo applicationInfo,
                                                PackageManager packageManager,
                                                String packageName) {
        // An explicit meta-data entry wins and is returned exactly as written, without checking
        // that such a class exists.
        String overwriteActivityName = applicationInfo.metaData.getString(KEY_LAUNCH_ACTIVITY);
        if (overwriteActivityName != null) {
            return overwriteActivityName;
        }
        // Otherwise every activity answering MAIN with the LAUNCHER category is queried, and the
        // first one belonging to this package is taken. With several launcher activities, the
        // order returned by PackageManager decides which one.
        Iterator<ResolveInfo> resolveInfoIterator = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).iterator();

        while (resolveInfoIterator.hasNext()) {
            ResolveInfo resolveInfo = resolveInfoIterator.next();
            ActivityInfo activityInfo = resolveInfo.activityInfo;

            if (packageName.equals(activityInfo.packageName)) {
                return activityInfo.name;
            }
        }

        // Without a launcher activity in this package, AppLauncherActivity has no target to start,
        // so construction fails here.
        throw new IllegalStateException("Launch activity is not defined.");
    }

    /**
     * AndroidManifest.xmlの <application>配下の設定値 OMOTENASHI_PUSH_NOTIFICATION_SMALLICON を取得します。
     * 未設定の場合は InvalidSettingException になります。
     * @param applicationInfo applicaiton element tag in AndroidManifest.xml
     * @return icon id;
     */
    private int getNotificationSmallIcon(ApplicationInfo applicationInfo) {
        // containsKey is checked first because getInt would quietly return 0 for a missing key,
        // and 0 is not a valid resource id. A key that is present but not an integer still yields
        // 0 from getInt.
        if (!applicationInfo.metaData.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }
        return applicationInfo.metaData.getInt(KEY_NOTIFICATION_SMALL_ICON);
    }

    /**
     * AndroidManifest.xmlの <application>配下の設定値 OMOTENASHI_PUSH_NOTIFICATION_LARGEICON　を取得します.
     * 未設定の場合、Applicationに設定されたiconを返します。
     *
     * @param applicationInfo applicaiton element tag in AndroidManifest.xml
     *
     * @return icon id;
     */
    private int getNotificationLargeIcon(ApplicationInfo applicationInfo) {
        // Here 0 serves as the "not set" marker. A missing entry, or one that is not an integer,
        // therefore falls back to the app's own icon from the manifest.
        int iconId = applicationInfo.metaData.getInt(KEY_NOTIFICATION_LARGE_ICON, 0);

        if (iconId == 0) {
            iconId = applicationInfo.icon;
        }
        return iconId;
    }

    /**
     * AndroidManifest.xmlの <application>配下の設定値 OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND
     * を取得します.
     * 未設定の場合はtrueが返ります。
     *
     * @param applicationInfo appliation element tag in AndroidManifest.xml
     *
     * @return 音を再生する場合はtrue
     */
    private boolean getNotificationEnableSound(ApplicationInfo applicationInfo) {
        // A missing entry means enabled, so only an explicit false turns sound off.
        return applicationInfo.metaData.getBoolean(KEY_NOTIFICATION_ENABLE_SOUND, true);
    }

    /**
     * AndroidManifest.xmlの <application>配下の設定値 OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE
     * を取得します.
     * 未設定の場合はtrueが返ります。
     *
     * @param applicationInfo appliation element tag in AndroidManifest.xml
     *
     * @return 振動する場合はtrue
     */
    private boolean getNotificationEnableVibrate(ApplicationInfo applicationInfo) {
        // Follows the same default-on rule as sound.
        return applicationInfo.metaData.getBoolean(KEY_NOTIFICATION_ENABLE_VIBRATE, true);
    }

    /**
     * AndroidManifest.xmlの <application>配下の設定値 OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS
     * を取得します.
     * 未設定の場合はtrueが返ります。
     *
     * @param applicationInfo appliation element tag in AndroidManifest.xml
     *
     * @return ライトを点灯する場合はtrue
     */
    private boolean getNotificationEnableLights(ApplicationInfo applicationInfo) {
        // Follows the same default-on rule as sound, so lights stay on unless an entry sets them
        // to false.
        return applicationInfo.metaData.getBoolean(KEY_NOTIFICATION_ENABLE_LIGHTS, true);
    }

    /**
     * アプリの起動クラスを返します。
     * 設定値 OMOTENASHI_PUSH_LAUNCH_ACTIVITY が設定されている場合はそのクラス名を、
     * 未設定の場合はLauncherカテゴリに設定してあるActivtyクラス名を代わりに返します。
     *
     * @return アプリの起動クラス名
     */
    /* package */ String getLaunchActivityName() {
        return this.mLaunchActivity;
    }

    /**
     * 通知のタイトルを返します。　
     * Androidマニフェストのappに設定してあるandroid:labelが使用されます。
     *
     * @return 通知のタイトル
     */
    /* package */ String getNotificationTitle() {
        return this.mNotificationTitle;
    }

    /**
     * 通知に設定するスモールアイコンリソースを返します。
     *
     * @return スモールアイコンリソース
     */
    /* package */ int getNotificationSmallIcon() {
        return this.mNotificationSmallIcon;
    }

    /**
     * 通知に設定するラージアイコンリソースを返します。
     * 設定値が未設定の場合は、Applicationのアイコンリソースを返します。
     *
     * @return リージアイコンリソース
     */
    /* package */ int getNotificationLargeIcon() {
        return this.mNotificationLargeIcon;
    }

    /**
     * Notification#setDefaultsに渡す値を取得します.
     *
     * @return {@link android.app.Notification#defaults}
     */
    /* package */ int getDefaultNotificationOptions() {
        // Starts from all three defaults and clears the bit of each disabled feature. For example,
        // sound off with vibrate and lights on yields DEFAULT_LIGHTS | DEFAULT_VIBRATE, and all
        // three off yields 0.
        int options = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        if (!this.mNotificationEnableSound) {
            options &= ~Notification.DEFAULT_SOUND;
        }
        if (!this.mNotificationEnableVibrate) {
            options &= ~Notification.DEFAULT_VIBRATE;
        }
        if (!this.mNotificationEnableLights) {
            options &= ~Notification.DEFAULT_LIGHTS;
        }

        return options;
    }

    String getNotificationChannelName() {
        // Never null, because the reader returns either a resolved string, a String value or the
        // "Default" fallback.
        return mNotificationChannelName;
    }
}

/*
 * Singleton bridge that Unity calls to set up Firebase, fetch the messaging token, schedule and
 * cancel local notifications, and query or request notification and exact-alarm permissions.
 * getInstance must run first, because it stores the Activity and Unity object name that the other
 * methods use. initialize then builds the default Firebase app from manifest meta-data if none
 * exists and requests the token, whose result returns to Unity through UnitySendMessage.
 * Scheduling and cancelling go to LocalNotificationScheduler, and the focus and logging switches
 * write Config.
 */
package jp.co.valdanix.unity.fcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.List;

@SuppressWarnings("unused")
public class NotificationPlugin {
    /**
     * Matches the name Firebase gives its default app, so the lookup also finds an app that
     * Firebase initialized itself.
     */
    private static final String FIREBASE_APP_NAME = "[DEFAULT]"; //Default Firebase App の identifier

    private static NotificationPlugin sInstance = null;
    private Activity mActivity;
    private boolean mIsInitialized;
    public String mToken;
    private String mGameObjectName;
    private NotificationPlugin() {
    }

    //Unityから呼ばれるgetInstance
    public static NotificationPlugin getInstance(Activity activity, String gameObjectName) {
        Log.d("called getInstance()." + gameObjectName);
        // Later calls return the first instance unchanged and ignore a different activity or
        // gameObjectName.
        if (sInstance == null) {
            sInstance = new NotificationPlugin();
            sInstance.mActivity = activity;
            sInstance.mGameObjectName = gameObjectName;
        }
        return sInstance;
    }

    public void initialize() {
        Log.d("called initialize().");

        // mIsInitialized is set only when an existing default app is found. After this method
        // creates the app, a second call scans again, finds it, and fetches the token once more.
        if (mIsInitialized) return;

        List<FirebaseApp> apps = FirebaseApp.getApps(mActivity);

        //TODO: SDKがexport用とAS用でバージョンが違う場合の確認が必要

        FirebaseApp defaultApp = null;
        if (apps != null) {
            for (FirebaseApp app : apps) {
                if (FIREBASE_APP_NAME.equals(app.getName())) {
                    defaultApp = app;
                }
            }
        }

        if (defaultApp == null) {
            ApplicationInfo applicationInfo = null;

            // ApplicationInfo取得
            try {
                Context context = mActivity.getApplicationContext();
                PackageManager packageManager = mActivity.getPackageManager();

                // Without GET_META_DATA, applicationInfo.metaData stays null and
                // createFirebaseOptions returns null.
                applicationInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);

            } catch (Exception e) {
                Log.e("FirebasePluginインスタンス初期化時にエラーが発生しました。", e);
                return;
            }
            // FirebaseOptionsの生成
            FirebaseOptions fireOps = sInstance.createFirebaseOptions(applicationInfo);
            // A null result means required meta-data is missing, and initialize then returns
            // without fetching a token.
            if (fireOps != null) {
                // Firebaseアプリ初期化
                FirebaseApp.initializeApp(mActivity.getApplicationContext(), fireOps, FIREBASE_APP_NAME);
            } else {
                return;
            }
        } else {
            Log.d("FirebaseApp is already initialized.");
            mIsInitialized = true;
        }

        //初期化時にTokenだけは取得しておく
        getToken();
    }

    /**
     * App ID and API key are required, and a missing one makes the result null. Database URL,
     * sender ID, project ID and storage bucket are set only when present, and a warning is logged
     * otherwise.
     */
    private FirebaseOptions createFirebaseOptions(ApplicationInfo applicationInfo) {
        Log.d("called createFirebaseOptions().");

        // FirebaseOptions作成
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();

        // meta-data が一つもない
        if (applicationInfo.metaData == null) {
            Log.e("failed createFirebaseOptions().");
            return null;
        }

        // 必須項目
        String appId = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.google_app_id", null);

        String apiKey = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.google_api_key", null);

        //必須項目のため、nullの場合はログを出す
        boolean error = false;

        // All keys are read and logged before the result is decided, so a single run reports every
        // missing entry.
        if (appId == null) {
            Log.e("meta-data 'jp.co.valdanix.unity.fcm.google_app_id' is Not found!!");
            error = true;
        }

        if (apiKey == null) {
            Log.e("meta-data 'jp.co.valdanix.unity.fcm.google_api_key' is Not found!!");
            error = true;
        }

        if (!error) {
            builder.setApplicationId(appId)
                    .setApiKey(apiKey);
        }

        // 任意項目
        String databaseUrl = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.firebase_database_url", null);

        if (databaseUrl != null) {
            builder.setDatabaseUrl(databaseUrl);
        } else {
            Log.w("meta-data 'jp.co.valdanix.unity.fcm.firebase_database_url' is Not found!!");
        }

        String gcmSenderId = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.gcm_defaultSenderId", null);
        if (gcmSenderId != null) {
            builder.setGcmSenderId(gcmSenderId);
        } else {
            Log.w("meta-data 'jp.co.valdanix.unity.fcm.gcm_defaultSenderId' is Not found!!");
        }

        String projectId = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.project_id", null);
        if (projectId != null) {
            builder.setProjectId(projectId);
        } else {
            Log.w("meta-data 'jp.co.valdanix.unity.fcm.project_id' is Not found!!");
        }

        String storageBucket = applicationInfo.metaData.getString(
                "jp.co.valdanix.unity.fcm.google_storage_bucket", null);
        if (storageBucket != null) {
            builder.setStorageBucket(storageBucket);
        } else {
            Log.w("meta-data 'jp.co.valdanix.unity.fcm.google_storage_bucket' is Not found!!");
        }

        if (error) {
            Log.e("failed createFirebaseOptions().");
            return null;
        } else {
            Log.d("complete createFirebaseOptions().");
            return builder.build();
        }
    }

    /**
     * UnityにToken取得の成功と失敗を通知する
     */
    public void getToken() {
        Log.d("getToken");

        // The token arrives asynchronously, so mToken stays null until onSuccess runs. Either
        // outcome is sent to the Unity object as OnSuccessGetToken with the token or
        // OnFailureGetToken with the exception text.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        mToken = token;
                        Log.d("token received.");
                        SendMessage("OnSuccessGetToken", mToken);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        SendMessage("OnFailureGetToken", e.toString());
                    }
                });
    }

    /**
     * フォーカス setter
     * @param _focus true:有効／false:無効
     */
    public static void focus(boolean _focus) {
        // LocalNotificationReceiver reads this flag when an alarm fires. While it is true, due
        // notifications are logged and dropped rather than shown.
        Config.focus = _focus;
    }


    /**
     * 通知のスケジュール登録
     *
     * @param title タイトル
     * @param msg 本文
     * @param triggerTimeInMills 時刻（UNIX時間）
     * @param uniqueLabel ラベル
     * @param priority 優先度
     * @param categoryId 通知ID
     * @param imagePath デコード可能なファイルのパス
     */
    public void scheduleLocalNotification(String title, String msg, long triggerTimeInMills, String uniqueLabel, int priority, int categoryId, String imagePath) {
        Log.d("NotificationPlugin.scheduleLocalNotification");
        // uniqueLabel becomes the suffix of the alarm action, and categoryId becomes its request
        // code and notification ID.
        LocalNotificationScheduler.scheduleLocalNotification(mActivity, title, msg, triggerTimeInMills, uniqueLabel, priority, categoryId, imagePath);
    }

    /**
     * NOTE: android 12未満では常にtrueを返す
     *
     */
    public boolean canScheduleExactAlarms() {
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // canScheduleExactAlarms exists only from Android 12, so older releases report true, the
        // same as the scheduler's own check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return am.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    /**
     * 通知パーミッションの取得設定を行う
     * 未判定状態の場合はこのメソッドを呼ぶと、通知許可のダイアログが出る
     *
     */
    public void requestPermission() {
        // 未判定以外は、ダイアログは表示されない
        if (mActivity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            // A true rationale answer means the user has already denied once, so no dialog is
            // requested.
            return;
        }
        // The result is delivered to the Activity's onRequestPermissionsResult with request code
        // 101.
        String[] permissions = {android.Manifest.permission.POST_NOTIFICATIONS};
        // ダイアログ表示用のrequestPermissionsを呼び出す
        mActivity.requestPermissions(permissions, 101);
    }

    /**
     * 通知が許可されているかどうか
     */
    public boolean isNotificationAuthorized() {
        // UNKNOWN and DENIED both give false.
        return NotificationStatus.getCurrentStatus(mActivity.getApplicationContext()) ==
                NotificationStatus.AUTHORIZED;
    }

    /**
     * Exact Alarms の設定を有効にするための設定画面を開く
     */
    public void openExactAlarmSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Context context = mActivity.getApplicationContext();
            // The package URI opens the settings screen on this app's own entry.
            Uri intentUri = Uri.fromParts("package", context.getPackageName(), null);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(intentUri);
            context.startActivity(intent);
        }
    }


    /**
     * ラベルからローカル通知をキャンセルします
     *
     * @param uniqueLabel
     */
    public void cancelLocalNotification(String uniqueLabel) {
        Log.d("NotificationPlugin.cancelLocalNotification");
        // The label may be given with or without the package prefix, and the scheduler adds the
        // prefix when it is absent.
        LocalNotificationScheduler.cancelNotification(mActivity, uniqueLabel);
    }

    /**
     * 全てのローカル通知をキャンセルします
     */
    public void cancelAllLocalNotification() {
        Log.d("NotificationPlugin.cancelAllLocalNotification");
        // Covers labels scheduled in earlier runs too, because the label store persists.
        LocalNotificationScheduler.cancelAllNotification(mActivity);
    }

    public void setEnableLog(boolean enable) {
        Config.enableLog = enable;
    }

    //UnityにOBJECT_NAME、方法とパラメータを指定して送る
    private void SendMessage(String method, String parameter) {
        // Nothing is sent when no object name is known or the method name is null or empty.
        if (mGameObjectName == null || method == null || method.isEmpty()) {
            return;
        }

        //UnityPlayer.UnitySendMessageはUnityPlaerをインスタンス生成せずとも使えるのは謎
        UnityPlayer.UnitySendMessage(mGameObjectName, method, parameter);
    }
}

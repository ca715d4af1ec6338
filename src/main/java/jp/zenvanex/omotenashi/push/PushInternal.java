/*
 * Holds the push state for the process as one lazily created instance: the callback, the last FCM
 * token and country sent, and the Firebase app resolved by initialize. Server calls such as the
 * enable flag, the token and country, and the launch report are added to pushApiQueue as lambdas
 * that take an Omotenashi, and initialize passes its Omotenashi to that queue. Local notifications
 * are stored through NotificationPool and set as AlarmManager alarms whose PendingIntent
 * broadcasts to PushLocalNotificationReceiver, with one alarm per label. initialize must set
 * firebaseApp before updateCountry can fetch a token, and registerTokenToOmotenashi sends nothing
 * until an earlier token send has stored a country.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;

import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

class PushInternal {

    private static final String FIREBASE_INSTANCE_NAME = "omo-fcm";
    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED =
            "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    /**
     * Holder idiom: the JVM creates instance only when getInstance first loads PushHolder, and
     * class initialisation runs once, so every caller gets the same object.
     */
    private static class PushHolder {
        private static final PushInternal instance = new PushInternal();
    }

    /**
     * Private, so PushHolder is the only place an instance is created.
     */
    private PushInternal() {}

    public static PushInternal getInstance() {
        return PushHolder.instance;
    }

    /**
     * Set only by initialize. Each lambda checks it for null before posting to it, and
     * processIntent does nothing while it is null.
     */
    @Nullable
    private PushCallback _callback;

    /**
     * 登録済みのトークン
     */
    private String _token;

    /**
     * プッシュ通知の国情報
     */
    private String _country;

    @Nullable
    public PushCallback getCallback() {
        return _callback;
    }

    /**
     * Each append stores an operation that takes an Omotenashi; initialize hands the real
     * Omotenashi to this queue through dequeAll.
     */
    private final PushApiQueue pushApiQueue = new PushApiQueue();

    public void initialize(@NonNull final Context context,
            @Nullable FirebaseOptions firebaseOptions,
            @Nullable PushCallback callback,
            @NonNull Omotenashi omotenashi) {
        _callback = callback;
        // The Firebase app is resolved once; later calls keep the first app even if they pass
        // other options. If resolving throws, the field stays null and the next initialize tries
        // again.
        if (firebaseApp == null) {
            try {
                if (firebaseOptions != null) {
                    // With options, a separately named app "omo-fcm" is created beside the default
                    // one. Without options, the default app is used, which must already be
                    // initialised or getInstance throws IllegalStateException, which is logged
                    // here.
                    firebaseApp = FirebaseApp.initializeApp(context, firebaseOptions, FIREBASE_INSTANCE_NAME);
                } else {
                    firebaseApp = FirebaseApp.getInstance();
                }
            } catch (IllegalStateException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "no message";
                }
                OmoteLog.e("Firebase initialize error: %s", message);
            }
        }
        // The channel and the receiver are set up before the queue is handed the Omotenashi.
        updateNotificationChannel(context);
        registerOrignalBroadcastReceiver(context);
        pushApiQueue.dequeAll(omotenashi);
    }

    /**
     * Returns true when the app targets below API 31 or runs on a device below API 31, and false
     * when the target version cannot be read. Otherwise it asks AlarmManager. Example: target 30
     * on an API 34 device gives true without asking; target 34 on API 34 returns the permission
     * state.
     */
    public static  boolean canScheduleExactAlarms(Context context) {
        try {
            int targetSdkVersion = getTargetSdkVersion(context);
            if(targetSdkVersion<Build.VERSION_CODES.S){
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        // Reached only when the target is API 31 or higher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Android11以下
            return true;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    /**
     * Null until initialize resolves an app; updateCountry logs and stops while it is null.
     */
    private FirebaseApp firebaseApp;

    /**
     * プッシュ通知再設置用ブロードキャストを登録
     * @param context Any Context
     */
    private void registerOrignalBroadcastReceiver(Context context){
        // A new receiver is registered on every call, so every initialize call adds one.
        NotificationResetReceiver receiver =  new NotificationResetReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // The permission-change action is listened for only on API 31+ and only when the manifest
        // meta-data flag read below is true; the re-register action is always added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(doRescheduleOnExactAlarmPermissionStateChanged(context)){
                intentFilter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
            }
        }
        intentFilter.addAction(NotificationResetReceiver.REREGISTER_NOTIFICATION_INTENT);
        // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 自アプリとシステムからのブロードキャストのみ受け取る（Android 14 以降は指定が必須）
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver,intentFilter);
        }
    }

    /**
     * アプリのバックグランドでプッシュ通知を再設置するかどうかを取得
     * @param context Any Context
     */
    public static boolean doRescheduleOnExactAlarmPermissionStateChanged(Context context){
        // Reads a boolean from the application meta-data. A missing key gives false, and a missing
        // meta-data bundle raises an exception that the catch blocks turn into false.
        try{
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            return bundle.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }catch (PackageManager.NameNotFoundException e){
            OmoteLog.printStackTrace(e);
        }catch (Exception e){
            OmoteLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Adapts a Task of String to a token callback. Success hands only a non-null, non-empty token
     * to onTokenReceived; failure only logs.
     */
    static abstract class OnCompleteInstallListener implements OnCompleteListener<String> {
        protected abstract void onTokenReceived(@NonNull String token);

        @Override
        public void onComplete(@NonNull Task<String> task) {
            if (task.isSuccessful()) {
                // The result is read inside the posted runnable, so onTokenReceived always runs on
                // the main thread, whatever thread finished the task.
                new Handler(Looper.getMainLooper()).post(() -> {
                    String token = task.getResult();
                    if (token != null && !token.isEmpty()) {
                        onTokenReceived(token);
                    }
                });
            } else {
                Exception exception = task.getException();
                if (exception == null) {
                    OmoteLog.e("FCM token is not registered.");
                } else {
                    String message = exception.getMessage();
                    if (message == null) {
                        message = "no message";
                    }
                    OmoteLog.e("FCM token is not registered. (%s)", message);
                }
            }
        }
    }

    /**
     * Channels exist only from API 26, so older devices skip this.
     */
    public static void updateNotificationChannel(@NonNull Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
    }

    /**
     * ユーザーがアプリでプッシュ通知を受け取れるかどうか設定
     *
     * @param context Any Context
     * @param enable  true: 通知を受け取る / false: 通知を受け取らない
     */
    public void setNotificationsEnabled(@NonNull Context context, boolean enable) {
        // The local preference is saved at once; the server update is queued, and its result goes
        // to the callback on the main thread.
        PushPreference.setNotificationsEnabled(context, enable);
        pushApiQueue.append(omotenashi -> omotenashi.sendIsEnablePush(enable, result -> {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationEnableChanged(PushCallback.Result.getResult(result)));
            }
        }));
    }

    /**
     * ユーザーがアプリでプッシュ通知を受け取れる状態か取得
     *
     * @param context Any Context
     * @return true: 通知を受け取る / false: 通知を受け取らない
     */
    public boolean isRemoteNotificationEnabled(@NonNull Context context) {
        return PushPreference.isNotificationsEnabled(context);
    }

    /**
     * FCMからもらったトークンの登録
     *
     * @param token トークン文字列
     */
    void registerTokenToOmotenashi(@NonNull String token) {
        // Compared before _token is updated, which only happens in sendUidAndTokenWithListener.
        // Example: with _token "a" and token "b" the callback fires; if no country is stored yet,
        // _token stays "a" and the callback fires again on the next call.
        if (isNewToken(token) && _callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> _callback.onRegistrationTokenReceived(token));
        }

        // _country is set only by a successful sendUidAndTokenWithListener, so a token that
        // arrives before any country is dropped.
        if (TextUtils.isEmpty(_country)) {
            OmoteLog.e("国を登録する前にトークンを登録しようとしています。キャンセルしました。");
        } else {
            sendUidAndToken(token, _country);
        }
    }

    /**
     * プッシュ通知を受け取れるかどうかを送信
     *
     * @param enable true: 通知を受け取る / false: 通知を受け取らない
     */
    public void sendIsEnablePush(boolean enable) {
        // Same queued send as setNotificationsEnabled, but the local preference is left unchanged.
        pushApiQueue.append(omotenashi -> omotenashi.sendIsEnablePush(enable, result -> {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationEnableChanged(PushCallback.Result.getResult(result)));
            }
        }));
    }

    /**
     * ユーザーidとトークンを登録
     *
     * @param token トークン文字列
     * @param contry 国
     */
    public void sendUidAndToken(@NonNull String token, @NonNull String contry) {
        sendUidAndTokenWithListener(token, contry, null);
    }

    private void sendUidAndTokenWithListener(@NonNull String token, @NonNull String contry, @Nullable EventApiListener listener) {
        // Empty token or country only logs. Otherwise both are stored first so isNewToken and
        // registerTokenToOmotenashi see them, and the queued operation posts the actual send to
        // the main thread.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(contry)) {
            _token = token;
            _country = contry;
            pushApiQueue.append(omotenashi -> new Handler(Looper.getMainLooper()).post(() -> omotenashi.sendUidAndToken(token, contry, listener)));
        } else {
            OmoteLog.w("Invalid parameter: token = %s, country = %s (empty string)", token, contry);
        }
    }

    /**
     * プッシュ通知を開始する。スレッドをまたいで利用可能。
     *
     * @param country 国コード
     */
    void startPush(@NonNull String country) {
        // Waits 1000 ms on the main looper, then updateCountry posts again, so this may be called
        // from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateCountry(country), 1000);
    }

    /**
     * 国情報を更新する。同一スレッドで利用すること。
     *
     * @param country 国コード
     */
    void updateCountry(@NonNull final String country) {
        // The Firebase lookup and getToken call run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (firebaseApp == null) {
                OmoteLog.e("Firebase is not initialized.");
                return;
            }
            // FirebaseMessaging is taken from the resolved app, which may be the named "omo-fcm"
            // app and not the default one.
            FirebaseMessaging fm = firebaseApp.get(FirebaseMessaging.class);
            if (fm == null) {
                OmoteLog.e("FirebaseMessaging is not initialized.");
                return;
            }

            fm.getToken().addOnCompleteListener(new OnCompleteInstallListener() {
                @Override
                protected void onTokenReceived(@NonNull String token) {
                    if (isNewToken(token) && _callback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> _callback.onRegistrationTokenReceived(token));
                    }
                    // Unlike registerTokenToOmotenashi, this path passes a listener so the
                    // callback learns the country-change result.
                    sendUidAndTokenWithListener(token, country, result -> {
                        if (_callback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationCountryChanged(PushCallback.Result.getResult(result)));
                        }
                    });
                }
            });
        });
    }

    /**
     * DBに保存されている Local Notification のスケジュールを再セットする
     *
     * @param context Any Context
     */
    public static void rescheduleLocalNotification(@NonNull Context context) {

        // Sets a PushPreference flag on API 31+. removePassedAndSameNotification clears it at the
        // end, so it stays set only if this method returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }

        // printAllDB is called before the stored notifications are iterated.
        NotificationPool notificationPool = new NotificationPool(context);
        notificationPool.printAllDB();
        Iterator<PushLocalDataModel> ite = notificationPool.getNotificationObjectListIterator();
        while (ite.hasNext()) {
            PushLocalDataModel model = ite.next();
            // A null model is taken as a broken cursor: the DB is recreated and the method returns
            // before the final cleanup, leaving the flag set.
            if (model == null) {
                OmoteLog.e("cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            scheduleLocalNotification(context, model);
        }
        // DBから、期限が切れたData及び、予約されてない同一IDをすべて削除
        removePassedAndSameNotification(context, null);
    }

    /**
     * newModel is null when called from rescheduleLocalNotification and is the model just fired
     * when called from the receiver; in both cases the PushPreference flag is cleared.
     */
    static void removePassedAndSameNotification(Context context, PushLocalDataModel newModel) {
        new NotificationPool(context).removePassedAndSameNotificationFromDB(newModel);

        // フラグをクリア
        PushPreference.deleteLastCanExactAlarm(context);
    }

    /**
     * Local Notification に通知を予約するためのメソッド
     *
     * @param context Any Context
     * @param labelId local_notification_id が予約と紐付いたものだとすると、それぞれの予約に一意につくIDを指定。
     * @param title 通知表示に表示するタイトル
     * @param calendar 予約を行う時刻
     * @param message 通知表示に表示するメッセージ
     * @param localNotificationPriority 通知の優先度
     * @param notificationId 通知のトレイ上でのid
     * @param imagePath assetsディレクトリに置いた画像ファイルのパス
     * @param extra String型 extra データ
     */
    public static void scheduleLocalNotification(@NonNull Context context,
            @NonNull String labelId, @NonNull String title,
            @NonNull Calendar calendar, @NonNull String message,
            @NonNull LocalNotificationPriority localNotificationPriority,
            int notificationId, @NonNull String imagePath, @NonNull String extra) {

        NotificationPool notificationPool = new NotificationPool(context);

        // add returns null for parameters it rejects, and then nothing is scheduled; otherwise the
        // stored model is scheduled at once.
        PushLocalDataModel model = notificationPool.add(title, message, calendar, labelId, localNotificationPriority, notificationId, imagePath, extra);
        if (model == null) {
            OmoteLog.e("Invalid Parameter");
            return;
        }

        scheduleLocalNotification(context, model);
    }

    /**
     * On API 31+ FLAG_IMMUTABLE is ORed in, since PendingIntents there must state their
     * mutability. Example: FLAG_CANCEL_CURRENT on API 33 becomes FLAG_CANCEL_CURRENT |
     * FLAG_IMMUTABLE; on API 30 it is unchanged.
     */
    private static int getIntentFlags(int intentFlag) {
        int flag = intentFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flag;
    }

    private static void scheduleLocalNotification(Context context, PushLocalDataModel model) {

        String labelId = model.getId();
        LocalNotificationPriority localNotificationPriority = model.getLocalNotificationPriority();
        // Every PendingIntent here uses request code 1, and PendingIntent matching ignores extras,
        // so the label-derived action is what gives each label its own alarm.
        String action = NotificationAction.getLocalNotificationActionWithLabel(labelId);

        /// PendingIntent の生成
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        // The model's whole JSON goes into the alarm intent, and PushLocalNotificationReceiver
        // rebuilds the model from it.
        String jString = model.getJsonData().toString();
        intent.setAction(action);
        intent.putExtra(PushLocalDataModel.LOCAL_DATA_KEY, jString);

        // FLAG_CANCEL_CURRENT replaces any PendingIntent already made for this label, so
        // scheduling a label again replaces its alarm and its extras.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int targetVer;
        try {
            // If the target version cannot be read, nothing is scheduled and nothing is logged
            // here.
            targetVer = getTargetSdkVersion(context);
        } catch (Exception e) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }

        // Exact alarms need the permission only when both the device and the target are API 31+.
        // Otherwise setExact or setExactAndAllowWhileIdle is always used. PRIORITY_HIGH picks the
        // AllowWhileIdle variant, which may fire in Doze. Example: API 34 device, target 34, no
        // permission, normal priority: am.set gives an inexact alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetVer >= Build.VERSION_CODES.S){

            //API31~ SCHEDULE_EXACT_ALARM権限を取得しているかどうか
            if(canScheduleExactAlarms(context)){
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
                }
            }else{
                OmoteLog.i("Local Notification don't have SCHEDULE_EXACT_ALARM permission");//API31以降では正確な時刻での設置不可
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
                }
            }

        }else{

            if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                OmoteLog.i("Local Notification HIGH");
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
            } else {
                OmoteLog.i("Local Notification NORMAL");
                am.setExact(AlarmManager.RTC_WAKEUP, model.getTimeInMillis(), pending);
            }

        }

    }

    /**
     * Called by the receiver when an alarm fires. FLAG_NO_CREATE returns the existing
     * PendingIntent for this action or null, so nothing new is created; the DB row is then removed
     * by the label taken from the action.
     */
    public static void completeLocalNotification(
            @NonNull Context context, @NonNull String action) {

        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pending != null) {
            pending.cancel();
        }

        NotificationPool notificationPool = new NotificationPool(context);
        String labelId = NotificationAction.getLocalNotificationLabelFromAction(action);
        notificationPool.removeNotificationFromDB(labelId);

    }

    /**
     * ローカル通知の削除
     *
     * @param context セット時と同じContextを渡す必要あり
     * @param labelId ローカル通知に付けた識別子
     * @return 削除が成功したか失敗したか
     */
    public static boolean cancelLocalNotification(
            @NonNull Context context, @NonNull String labelId) {

        // The DB row is removed before the PendingIntent lookup, so it is gone even when this
        // returns false.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String action = NotificationAction.getLocalNotificationActionWithLabel(labelId);
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);

        NotificationPool notificationPool = new NotificationPool(context);
        notificationPool.removeNotificationFromDB(labelId);

        // Returns true only if a PendingIntent for this label still exists; it is cancelled and
        // its alarm removed from AlarmManager.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pending != null) {
            pending.cancel();
            am.cancel(pending);
            return true;
        }

        return false;
    }

    /**
     * 現在登録されている Local Notificationの削除
     *
     * @param context セット時と同じContextを渡す必要あり
     */
    public static void cancelAllLocalNotification(@NonNull Context context) {

        // Each stored label is cancelled one by one. A null model recreates the DB and returns
        // before removeAllNotification.
        NotificationPool notificationPool = new NotificationPool(context);
        Iterator<PushLocalDataModel> ite = notificationPool.getNotificationObjectListIterator();
        while (ite.hasNext()) {
            PushLocalDataModel model = ite.next();
            if (model == null) {
                OmoteLog.e("cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            cancelLocalNotification(context, model.getId());
        }

        notificationPool.removeAllNotification();
    }

    /**
     * 通知経由でアプリが起動されたかを判別し、ユーザーにリスナーで通知する。
     *
     * @param context Any Context
     */
    void processIntent(@NonNull Context context) {
        // Returns before any work until initialize has stored a non-null callback.
        if (_callback == null) {
            OmoteLog.w("PushInternal is not initialized.");
            return;
        }

        // Local notifications are rescheduled here only when the manifest flag is on and the
        // preference reports they are needed.
        if(doRescheduleOnExactAlarmPermissionStateChanged(context)){ //アプリがバックグランドにある時でも、プッシュ通知の再設置をするかどうか
            if(PushPreference.isNeedToReScheduleLocalNotification(context)){ //バックグランドで設置を出来なかったプッシュ通知の再設置をするかどうか
                rescheduleLocalNotification(context);
            }
        }

        // A null intent means the app was not opened from a notification.
        Intent intent = AppLauncherActivity.IntentHolder.getInstance().popIntent();
        if (intent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        // The notification type comes from the "action" string extra; any type other than Remote
        // or Local only logs an error.
        NotificationType.Type notificationType = NotificationType.getNotificationTypeFromAction(intent.getStringExtra("action"));

        if (notificationType == NotificationType.Type.Remote) {

            OmoteLog.v("Application is launched by remote notification: %s", intent.toString());

            try {
                // With no "extra" string the remote launch is ignored without logging. Invalid
                // JSON or a ParseException from the model is logged and skips the callback, the
                // tray removal and the server report.
                if (intent.hasExtra("extra")) {
                    String extraString = intent.getStringExtra("extra");
                    final JSONObject envelop = new JSONObject(extraString);
                    PushRemoteDataModel model = new PushRemoteDataModel(envelop);
                    // The callback is posted first; the tray removal and the queued launch report
                    // follow, and the report runs only when the queue gets its Omotenashi.
                    new Handler(Looper.getMainLooper()).post(() -> _callback.onLaunchFromRemotePushNotification(model, envelop));

                    try {
                        // A non-integer notification id only skips the tray removal; the launch
                        // report is still queued.
                        int id = Integer.parseInt(model.getNotificationId());
                        removeNotification(context, id);
                    } catch (NumberFormatException e) {
                        OmoteLog.e("Notification ID (%s) should be an integer.", model.getNotificationId());
                    }

                    // アプリが通知経由で起動されたことをサーバーに伝える。
                    pushApiQueue.append(omotenashi -> omotenashi.sendLaunchFromNotification(model.getMessageId(), model.getMessage(), model.getExtra()));
                }
            } catch (JSONException | ParseException e) {
                OmoteLog.printStackTrace(e);
            }

        } else if (notificationType == NotificationType.Type.Local) {

            OmoteLog.v("Application is launched by local notification: %s", intent.toString());

            try {
                // Local launches read their JSON from the EXTRA_KEY extra and send no report to
                // the server.
                final JSONObject jObject = new JSONObject(intent.getStringExtra(PushLocalDataModel.EXTRA_KEY));
                PushLocalDataModel pushLocalDataModel = new PushLocalDataModel(jObject);

                new Handler(Looper.getMainLooper()).post(() -> _callback.onLaunchFromLocalNotification(pushLocalDataModel));

                try {
                    int id = Integer.parseInt(pushLocalDataModel.getNotificationId());
                    removeNotification(context, id);
                } catch (NumberFormatException e) {
                    OmoteLog.e("Notification ID (%s) should be an integer.", pushLocalDataModel.getNotificationId());
                }

            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }

        } else {
            OmoteLog.e("PushInternal Invalid NotificationType");
        }
    }

    /**
     * Removes the shown notification with this id from the tray.
     */
    private void removeNotification(@NonNull Context context, int notifyId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifyId);
    }

    @Nullable
    public static NotificationManager getManager(@NonNull Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /*****************************************
     * Android オレオ (API 26) 以上
     * 通知チャンネルを作成
     ***************************************/
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(@NonNull Context context) {

        // The channel name comes from ConfigModel, so a new name reaches an existing channel when
        // this runs again.
        ConfigModel configModel = new ConfigModel(context);
        String channelName = configModel.getNotificationChannelName();

        createNotificationChannel(context, channelName);
    }

    /**
     * Every failure is rethrown as a plain Exception, including the null check, whose exception
     * the generic catch wraps again. Callers catch Exception and give up: canScheduleExactAlarms
     * returns false, and scheduling and channel creation return.
     */
    private static int getTargetSdkVersion(Context context) throws Exception {

        int targetSdkVersion = 0;

        try {
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion;
            } else {
                throw new Exception("can not get PackageManager");
            }
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
            throw new Exception("there is no Package");
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new Exception("there is no PackageManager");
        }
        return targetSdkVersion;
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelName) {

        // Both the device and the target must be API 26 or higher; otherwise no channel is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // オレオ以前は処理なし
        }
        int targetVer;
        try {
            targetVer = getTargetSdkVersion(context);
        } catch (Exception e) {
            return;
        }
        if (targetVer < Build.VERSION_CODES.O) { // ターゲットがオレオ以前になっている場合
            return;
        }

        // ID はプロジェクトで一意ならなんでもいい
        NotificationChannel channel = new NotificationChannel(NotifierUtility.PRIMARY_CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // Notifications in this channel are shown in full on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = getManager(context);
        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
        } else {
            // Creating a channel with an existing id updates its name and leaves its importance
            // unchanged.
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * 今のトークンは新規登録されるものかどうかを判定
     */
    public boolean isNewToken(@NonNull String token) {
        // Null-safe comparison, so the first token is new while _token is still null.
        return !TextUtils.equals(_token, token);
    }
}

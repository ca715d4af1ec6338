/*
 * Builds and posts the notifications that LocalNotificationReceiver fires. putMetadataProperty
 * reads icon, vibration and sound settings from manifest meta-data once per process into static
 * fields and adds icon entries to the parameter map. setNotificationProperty turns that map into a
 * Notification.Builder, and fire attaches a channel on Android 8 and later and posts it. The tap
 * intent from createPendingIntentForNotification relaunches the app's launcher activity.
 */
package jp.co.valdanix.unity.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知の受信時処理に関するユーティリティクラス
 */
public class NotificationUtility {

    /**
     * Set after the first successful metadata read. A failed ApplicationInfo lookup leaves it
     * false, so the next call tries again.
     */
    private static boolean mIsReadMetadata = false;

    /**
     * 通知に付加するデータを取得する
     * （Manifestからの取得が１回きり仕様にしているのでここで設定）
     **/
    private static int sCachedSmallIconId = 0;
    /**
     * 0 means no icon is configured, and putMetadataProperty then substitutes the app icon and
     * caches it.
     */
    private static int sCachedLargeIconId = 0;
    /**
     * Both default to true and keep that value when the manifest lacks the matching key.
     */
    private static boolean sVibrateEnabled = true;
    private static boolean sSoundEnabled = true;


    /**
     * 受信時のインテントを生成する
     * 通知をタップした時にアプリ本体が起動されるようなもの。
     * @param ctx
     * @param notificationId
     * @return
     */
    public static PendingIntent createPendingIntentForNotification(Context ctx, int notificationId) {

        Context c = ctx.getApplicationContext();

        PackageManager pm = c.getPackageManager();
        // Gives the launcher activity's intent, or null if the package has none.
        Intent launchIntent = pm.getLaunchIntentForPackage(c.getPackageName());

        // The request code is the notification ID, so FLAG_CANCEL_CURRENT replaces only a
        // PendingIntent with the same ID. Android 12 and later require an explicit mutability
        // flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(
                    ctx,
                    notificationId,
                    launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            return PendingIntent.getActivity(
                    ctx,
                    notificationId,
                    launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
        }
    }

    /**
     * Broadcastレシーバー用のインテント生成
     * @param ctx
     * @param requestCode
     * @return
     */
    public static PendingIntent createPendingIntentForBroadcast(Context ctx, int requestCode, Intent intent) {
    	// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for the same intent and request code
    	// but replaces its extras.
    	return PendingIntent.getBroadcast(
                ctx,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
    }

    /***
     * AndroidManifestのmeta-dataからの情報の取得を行う
     * 基本的にアプリが起動する都度1回呼び出されればいいのでstaticを使い回させる
     *
     * @param ctx ApplicationContext
     * @param params セット先のマップ
     */
    public static void putMetadataProperty(Context ctx, HashMap<String, Object> params) {

        // メタデータがすでに読みこまれていれば以降の処理は必要ない
        if (!mIsReadMetadata) {
            ApplicationInfo info = null;
            // ApplicationInfo取得
            try {
                PackageManager pm = ctx.getPackageManager();
                info = pm.getApplicationInfo(ctx.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            } catch (Exception e) {
                // On failure the map gets no icon entries, and the metadata stays unread.
                return;
            }

            // info からのメタデータの取得
            if (info.metaData != null) {
                // Each setting changes only if its key is present, and icon values are read as int
                // resource IDs.
                if (info.metaData.containsKey("jp.co.valdanix.unity.fcm.smallIcon"))
                    sCachedSmallIconId = info.metaData.getInt("jp.co.valdanix.unity.fcm.smallIcon");
                if (info.metaData.containsKey("jp.co.valdanix.unity.fcm.largeIcon"))
                    sCachedLargeIconId = info.metaData.getInt("jp.co.valdanix.unity.fcm.largeIcon");
                if (info.metaData.containsKey("jp.co.valdanix.unity.fcm.vibration"))
                    sVibrateEnabled = info.metaData.getBoolean("jp.co.valdanix.unity.fcm.vibration");
                if (info.metaData.containsKey("jp.co.valdanix.unity.fcm.sound"))
                    sSoundEnabled = info.metaData.getBoolean("jp.co.valdanix.unity.fcm.sound");
            }
            mIsReadMetadata = true;
        }

        // アイコンの設定
        // スモールアイコン
        // 設定されていなければデフォルトのアプリアイコンを設定する
        if (sCachedSmallIconId == 0) {
            // The fallback is written back into the cache, so later calls skip this lookup.
            sCachedSmallIconId = ctx.getApplicationContext().getApplicationInfo().icon;
        }
        params.put("smallIconId", sCachedSmallIconId);
        // ラージアイコン
        if (sCachedLargeIconId == 0) {
            sCachedLargeIconId = ctx.getApplicationContext().getApplicationInfo().icon;
        }
        // Decoded on every call, even when the intent later supplies its own image.
        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), sCachedLargeIconId);
        params.put("largeIconBitmap", bmp);
    }

    /**
     * TODO: 外部からの指定が難易度高い。他がすべて実装できたら余裕があれば実装を検討
     * ローカル通知受信時の通知設定を行う
     * @param ctx
     * @param params
     */
    protected static Notification.Builder setNotificationProperty(Context ctx, Map<String, Object> params) {
        // FireBaseからのデータ取得
        String title = (params.containsKey("title")) ? (String)params.get("title") : null;
        String body = (params.containsKey("body")) ? (String)params.get("body") : null;
        // putMetadataProperty must have put smallIconId in the map before this call.
        int smallIconId = (Integer)params.get("smallIconId");
        Bitmap largeIconBitmap = (Bitmap)params.get("largeIconBitmap");

        // 通知設定
        Notification.Builder builder = new Notification.Builder(ctx);
        if (sSoundEnabled) {
            // On Android 8 and later the channel created in fire controls the sound, not this
            // builder setting.
            builder.setSound(null); // 音鳴らすなら（requestIdでさらに分岐するなら）builderをちゃんと書く必要があるので一旦なし。
        }
        builder.setSmallIcon(smallIconId);
        builder.setLargeIcon(largeIconBitmap);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setStyle(new Notification.BigTextStyle().bigText(body)); // 長めのテキスト表示、ポップアップ表示も
        // Tapping the notification removes it.
        builder.setAutoCancel(true);

        return builder;
    }

    /**
     * 通知発行
     * 通知が行われるとこのメソッドが呼び出されることになる
     */
    public static void fire(Context ctx, Notification.Builder builder, int notificationId) {
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Every notification uses this one channel. Creating a channel that already exists
            // does not change its importance or vibration, so changed meta-data does not reach an
            // existing channel.
            String channelId = "notify";
            String channelName = "notify";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(sVibrateEnabled);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (!sSoundEnabled) {
                notificationChannel.setSound(null, null);
            }
            nm.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannel.getId());
        }

        // Posting with an ID that is already shown replaces that notification.
        nm.notify(notificationId, builder.build());
    }
}

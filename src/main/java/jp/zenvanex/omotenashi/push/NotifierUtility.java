/*
 * Holds the text, image path, notification id and launch PendingIntent for one notification, and
 * offers small steps that each configure part of a Notification.Builder. A caller gets the builder
 * from createBuilder and applies the setters it wants. Both style setters call setStyle, so
 * whichever runs last wins. The PendingIntent uses the notification id as request code with
 * FLAG_CANCEL_CURRENT, so building another instance for the same id cancels the earlier intent and
 * replaces it.
 */
package jp.zenvanex.omotenashi.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

class NotifierUtility {
    final static String PRIMARY_CHANNEL = "default";

    private final Context mContext;
    private final String mTitle;
    private final String mText;
    private final String mImagePath;
    private final int mNotificationId;
    private PendingIntent mLaunchIntent;


    NotifierUtility(Context context, String title, String text, int notificationId, String imagePath, Intent intent) {
        mContext = context;
        mTitle = title;
        mText = text;
        mImagePath = imagePath;
        mNotificationId = notificationId;

        int intentFlags;
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        mLaunchIntent = PendingIntent.getActivity(context, notificationId, intent, intentFlags);
    }

    @TargetApi(Build.VERSION_CODES.O)
    Notification.Builder createBuilder() {
        // From Android 8 a notification must name a channel; PRIMARY_CHANNEL is used for every
        // notification built here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(mContext, PRIMARY_CHANNEL);
        } else {
            return new Notification.Builder(mContext);
        }
    }

    void setLargeIcon(ConfigModel configModel, Notification.Builder builder) {
        // A path that cannot be decoded gives null and falls back to the configured resource icon;
        // a decoded image is scaled to the platform's large-icon size.
        Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
        if (bitmap != null) {
            int width = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, width, height, true));
        } else {
            int largeIcon = configModel.getNotificationLargeIcon();
            builder.setLargeIcon(Icon.createWithResource(mContext, largeIcon));
        }
    }

    void setDefaults(ConfigModel configModel, Notification.Builder builder) {
        // Before Android 8, sound, vibration and light defaults are set per notification; from
        // Android 8 they belong to the channel, so this step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(configModel.getDefaultNotificationOptions());
        }
    }

    void setContentIntent(Notification.Builder builder) {
        if (mLaunchIntent != null) {
            builder.setContentIntent(mLaunchIntent);
        }
    }

    void setBigTextStyle(Notification.Builder builder) {
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(mText);
        builder.setStyle(style);
    }

    void setBigPictureStyle(Notification.Builder builder, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        style.bigPicture(bitmap);
        style.setSummaryText(getMessageText());
        builder.setStyle(style);
    }

    void setMessageTitle(ConfigModel configModel, Notification.Builder builder) {
        // An empty or null title falls back to the configured default title.
        if (TextUtils.isEmpty(mTitle)) {
            builder.setContentTitle(configModel.getNotificationTitle());
        } else {
            builder.setContentTitle(mTitle);
        }
    }

    NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String getMessageText() {
        return mText;
    }

    int getNotificationId() {
        return mNotificationId;
    }
}

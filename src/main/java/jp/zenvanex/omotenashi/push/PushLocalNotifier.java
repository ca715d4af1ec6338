/*
 * Shows one local notification in the system tray. The constructor turns the data model's id,
 * title, message and image path into a NotifierUtility. show then fills a Notification.Builder
 * from that utility and the config, and posts it. The constructor must succeed, or show does
 * nothing.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.core.OmoteLog;

class PushLocalNotifier {
    private NotifierUtility _notifierUtility;

    /**
     * @param context   Application Context
     * @param data      Local notification data
     * @param intent    Intent 遷移時のIntent
     */
    public PushLocalNotifier(Context context, PushLocalDataModel data, Intent intent) {
        // A notification id that is not a decimal integer, such as "abc", is caught here. That
        // leaves _notifierUtility null, so show later logs and returns without posting.
        try {
            _notifierUtility = new NotifierUtility(
                    context,
                    data.getTitle(),
                    data.getMessage(),
                    Integer.parseInt(data.getNotificationId()),
                    data.getImagePath(),
                    intent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", data.getNotificationId());
        }
    }

    public void show(ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("_notifierUtility is null");
            return;
        }

        Notification.Builder builder = _notifierUtility.createBuilder();
        builder.setSmallIcon(configModel.getNotificationSmallIcon());
        builder.setTicker(configModel.getNotificationTitle());

        _notifierUtility.setLargeIcon(configModel, builder);
        _notifierUtility.setMessageTitle(configModel, builder);
        builder.setContentText(_notifierUtility.getMessageText());

        _notifierUtility.setDefaults(configModel, builder);

        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);
        _notifierUtility.setBigTextStyle(builder);

        // setChannelId exists only from API 26, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotifierUtility.PRIMARY_CHANNEL);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        notify(builder);
    }

    private void notify(Notification.Builder builder) {

        NotificationManager notificationManager = _notifierUtility.getManager();
        if(notificationManager == null) {
            OmoteLog.e("notificationManager is null");
        } else {
            // Posting with the same id as an earlier notification replaces that notification
            // instead of adding a second one.
            notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
        }
    }

}

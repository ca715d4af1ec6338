/*
 * Shows a tray notification for a received remote push. The constructor prepares a NotifierUtility
 * from the message text and an integer notification id. show fills a Notification.Builder with the
 * config's title and icons, the payload's category and, before Android 8, its priority, then posts
 * it. With an image URL, posting waits for an asynchronous download and uses a big-picture layout;
 * otherwise it posts at once with big text.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import jp.zenvanex.omotenashi.core.OmoteLog;

class PushRemoteNotifier {
    private NotifierUtility _notifierUtility;
    private final PushRemoteDataModel _model;

    public PushRemoteNotifier(Context context, PushRemoteDataModel model, Intent intent) {
        _model = model;

        // Title and image path are passed as null because show takes the title from the config. A
        // notification id such as "12a" fails to parse and leaves _notifierUtility null, which
        // makes show log and return.
        try {
            _notifierUtility = new NotifierUtility(
                    context,
                    null,
                    model.getMessage(),
                    Integer.parseInt(model.getNotificationId()),
                    null,
                    intent
            );

        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", model.getNotificationId());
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
        builder.setContentTitle(configModel.getNotificationTitle());
        builder.setContentText(_notifierUtility.getMessageText());

        setCategory(_model, builder);
        setPriority(_model, builder);
        _notifierUtility.setDefaults(configModel, builder);

        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);

        notify(builder, _model);
    }

    /**
     * Maps PROMO and SOCIAL to the platform's category strings. Null, or any constant without a
     * case, gives null, so no category is set.
     */
    private String getCategoryValue(PushRemoteDataModel.CategoryType category) {
        if (category == null) return null;

        switch (category) {
            case PROMO:
                return Notification.CATEGORY_PROMO;
            case SOCIAL:
                return Notification.CATEGORY_SOCIAL;
        }
        return null;
    }

    /**
     * Below API 26, HIGH maps to PRIORITY_HIGH, LOW to PRIORITY_LOW, and null or DEFAULT to
     * PRIORITY_DEFAULT. From API 26 the result is always PRIORITY_DEFAULT.
     */
    private int getPriorityValue(PushRemoteDataModel.PriorityType priorityType) {
        // API26以降はPriorityが無視されるので、0が指定されているものとして処理を行う。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return Notification.PRIORITY_DEFAULT;

        if (priorityType == null) return Notification.PRIORITY_DEFAULT;
        switch (priorityType) {
            case HIGH:
                return Notification.PRIORITY_HIGH;
            case LOW:
                return Notification.PRIORITY_LOW;
            default:
                return Notification.PRIORITY_DEFAULT;
        }

    }

    private void setCategory(PushRemoteDataModel model, Notification.Builder builder) {
        String category = getCategoryValue(model.getCategory());
        if (category != null) {
            builder.setCategory(category);
        }
    }

    /**
     * Priority is applied only below API 26, where there are no notification channels. From API 26
     * the channel's importance takes its place.
     */
    private void setPriority(PushRemoteDataModel model, Notification.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(getPriorityValue(model.getPriority()));
        }
    }


    private void notify(final Notification.Builder builder, final PushRemoteDataModel model) {

        final NotificationManager notificationManager = _notifierUtility.getManager();

        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotifierUtility.PRIMARY_CHANNEL);
            }

            // Any non-null URL takes the download path. The callback runs on the main thread and
            // passes whatever bitmap arrived, possibly null when loading failed, to
            // setBigPictureStyle. The notification is then posted, so a failed download still
            // produces one.
            if (model.getLargeImageUrl() != null) {
                // 画像がある場合は非同期でロード
                UtilImageLoader imageLoader = new UtilImageLoader(new UtilImageLoader.CyPushImageLoaderCallback() {
                    @Override
                    public void callback(Bitmap result) {
                        _notifierUtility.setBigPictureStyle(builder, result);
                        notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
                    }
                });
                imageLoader.loadAsync(model.getLargeImageUrl());
            } else {
                _notifierUtility.setBigTextStyle(builder);
                builder.setWhen(System.currentTimeMillis());
                builder.setShowWhen(true);
                notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
            }
        }
    }
}

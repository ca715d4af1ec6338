/*
 * Gives read access to one local notification stored as a JSONObject, which is kept in
 * NotificationPool and carried in alarm and launch intents. The constructor reads each field once
 * with a default, so a missing key gives an empty string, a priority of PRIORITY_VALUE_HIGH or a
 * time of 0. The same JSONObject is kept and returned by getJsonData, and scheduling serialises it
 * into the alarm intent under LOCAL_DATA_KEY.
 */
package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;

import java.util.Calendar;

import org.json.JSONObject;

public class PushLocalDataModel {

    /**
     * EXTRA_KEY. プッシュ通知を受けたあとに、アプリに渡ってくるデータのKEY
     */
    public static final String EXTRA_KEY = "envelop";

    /**
     * プッシュ通知に含まれるJsonデータのキー
     */
    public static final String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";
    /**
     * The keys below name the fields inside the stored JSON.
     */
    public static final String LOCAL_DATA_KEY_LABEL = "LOCAL_DATA_KEY_LABEL";
    public static final String LOCAL_DATA_KEY_NOTIFICATION_ID = "LOCAL_DATA_KEY_NOTIFICATION_ID";
    public static final String LOCAL_DATA_KEY_SCHEDULED_ID = "LOCAL_DATA_KEY_SCHEDULED_ID";
    public static final String LOCAL_DATA_KEY_SCHEDULED_AT = "LOCAL_DATA_KEY_SCHEDULED_AT";
    public static final String LOCAL_DATA_KEY_TITLE = "LOCAL_DATA_KEY_TITLE";
    public static final String LOCAL_DATA_KEY_MESSAGE = "LOCAL_DATA_KEY_MESSAGE";
    public static final String LOCAL_DATA_KEY_IMAGE_PATH = "LOCAL_DATA_KEY_IMAGE_PATH";
    public static final String LOCAL_DATA_KEY_EXTRA = "LOCAL_DATA_KEY_EXTRA";
    public static final String LOCAL_DATA_KEY_PRIORITY = "LOCAL_DATA_KEY_PRIORITY";
    public static final String LOCAL_DATA_KEY_WHEN = "LOCAL_DATA_KEY_WHEN";

    /*
     * Jsonデータ
     */
    @NonNull
    private final JSONObject _jsonData;

    /**
     * プッシュ通知のID
     */
    @NonNull
    private final String _labelId;

    /**
     * プッシュ通知の通知ID
     */
    @NonNull
    private final String _notificationId;

    /**
     * プッシュ通知の予定ID
     */
    @NonNull
    private final String _scheduledId;


    /**
     * プッシュ通知を配信する時刻
     */
    @NonNull
    private final Calendar _scheduledAt;

    /**
     * プッシュ通知のタイトル
     */
    @NonNull
    private final String _messageTitle;

    /**
     * プッシュ通知の本文
     */
    @NonNull
    private final String _messageText;

    /**
     * プッシュ通知のイメージ. assetsディレクトリに置いた画像ファイルのパス
     */
    @NonNull
    private final String _imagePath;

    /**
     * extra
     */
    private final String _extra;

    /**
     * 通知の優先度
     */
    @NonNull
    private final LocalNotificationPriority _localNotificationPriority;

    /**
     * long型 時刻
     */
    private final long _timeInMillis;

    /**
     * Keeps a reference to jData, not a copy, so later changes to that object change what
     * getJsonData returns.
     */
    public PushLocalDataModel(@NonNull JSONObject jData) {
        _jsonData = jData;
        _labelId = jData.optString(LOCAL_DATA_KEY_LABEL, "");
        _notificationId = jData.optString(LOCAL_DATA_KEY_NOTIFICATION_ID, "");
        _scheduledId = jData.optString(LOCAL_DATA_KEY_SCHEDULED_ID, "");

        // optString without a default gives an empty string for a missing key; UtilDataModelHelper
        // turns the string into the Calendar.
        String createdAtString = jData.optString(LOCAL_DATA_KEY_SCHEDULED_AT);

        _scheduledAt = UtilDataModelHelper.getCreatedAtFromString(createdAtString);
        _messageTitle = jData.optString(LOCAL_DATA_KEY_TITLE, "");
        _messageText = jData.optString(LOCAL_DATA_KEY_MESSAGE, "");
        _imagePath = jData.optString(LOCAL_DATA_KEY_IMAGE_PATH, "");
        _extra = jData.optString(LOCAL_DATA_KEY_EXTRA, "");
        // The stored int is mapped to the enum; a missing key counts as the high-priority value.
        _localNotificationPriority = LocalNotificationPriority.PRIORITY_FROM_VALUE(jData.optInt(LOCAL_DATA_KEY_PRIORITY,LocalNotificationPriority.PRIORITY_VALUE_HIGH));
        // Epoch milliseconds used as the AlarmManager RTC_WAKEUP trigger time. A missing key gives
        // 0, a time already past, so the alarm fires at once.
        _timeInMillis = jData.optLong(LOCAL_DATA_KEY_WHEN,0);
    }

    //region Getter

    @NonNull
    public String getId() {
        // The label is the key for the alarm action and the DB row.
        return _labelId;
    }

    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    @NonNull
    public String getScheduledId() {
        return _scheduledId;
    }

    @NonNull
    public Calendar getScheduledAt() {
        return _scheduledAt;
    }

    @NonNull
    public String getTitle() {
        return _messageTitle;
    }

    @NonNull
    public String getMessage() {
        return _messageText;
    }

    @NonNull
    public String getImagePath() {
        return _imagePath;
    }

    @NonNull
    public String getExtraString() {
        return _extra;
    }


    //endregion

    @NonNull
    public JSONObject getJsonData() {
        // Returns the object stored by the constructor, including any keys this class does not
        // read.
        return _jsonData;
    }

    //region Local Notification

    @NonNull
    public LocalNotificationPriority getLocalNotificationPriority(){ return _localNotificationPriority; }

    public long getTimeInMillis(){ return _timeInMillis; }

    //endregion
}

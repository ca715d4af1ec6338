/*
 * Parses a push payload JSON object with optional "message", "v2" and "extra" sections into final
 * fields, and also keeps the whole object. Sections and keys are read with opt calls, so missing
 * parts become defaults or null instead of errors. The two enums map the v2 "category" and
 * "priority" strings to fixed types. The getters feed the notifier, the app callback and the
 * launch intent.
 */
package jp.zenvanex.omotenashi.push;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteDataModel {
    /**
     * リモート通知のキー値
     */
    private static final String REMOTE_DATA_KEY_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_ID = "id";
    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";
    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";

    private static final String REMOTE_DATA_KEY_V2 = "v2";
    private static final String REMOTE_DATA_KEY_V2_PRIORITY = "priority";
    private static final String REMOTE_DATA_KEY_V2_CATEGORY = "category";
    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";

    public static final String EXTRA_KEY = "extra";
    private static final String REMOTE_DATA_KEY_EXTRA = EXTRA_KEY;

    /**
     * カテゴリ値
     */
    private static final String CATEGORY_KEY_PROMO = "promo";
    private static final String CATEGORY_KEY_SOCIAL = "social";

    /**
     * Known notification categories, each tied to the exact string the payload uses in
     * v2.category.
     */
    public enum CategoryType {
        /**
         * 各種プロモーションに関する通知
         */
        PROMO(CATEGORY_KEY_PROMO),

        /**
         * ソーシャル機能に関する通知
         */
        SOCIAL(CATEGORY_KEY_SOCIAL),
        ;
        private final String mName;

        CategoryType(String name) {
            mName = name;
        }

        /**
         * Returns the constant whose string equals s exactly, so matching is case-sensitive. Null
         * or any other string, such as "Promo", gives null.
         */
        public static CategoryType parse(String s) {
            if (s == null) {
                return null;
            }

            for (CategoryType type : CategoryType.values()) {
                if (type.mName.equals(s)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 優先度値
     */
    private static final String PRIORITY_KEY_DEFAULT = "default";
    private static final String PRIORITY_KEY_LOW = "low";
    private static final String PRIORITY_KEY_HIGH = "high";

    public enum PriorityType {
        /**
         * 低い優先度
         */
        LOW(PRIORITY_KEY_LOW),

        /**
         * 標準の優先度
         */
        DEFAULT(PRIORITY_KEY_DEFAULT),

        /**
         * 高い優先度
         */
        HIGH(PRIORITY_KEY_HIGH),
        ;

        private final String mName;

        PriorityType(String name) {
            mName = name;
        }

        /**
         * Same exact, case-sensitive lookup as CategoryType.parse: "high" gives HIGH, while
         * "HIGH", null or an unknown value gives null.
         */
        public static PriorityType parse(String s) {
            if (s == null) {
                return null;
            }

            for (PriorityType type : PriorityType.values()) {
                if (type.mName.equals(s)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * メッセージID
     */
    private final String _messageId;

    /**
     * NotificationID 数値以外にすると通知できないので注意
     */
    private final String _notificationId;

    /**
     * 通知表示メッセージ
     */
    private final String _message;

    /**
     * 作成日時
     */
    private final Calendar _created_at;

    /**
     * 優先度
     */
    private final PriorityType _priority;

    /**
     * 通知カテゴリ
     */
    private final CategoryType _category;


    /**
     * 大きい画像のURL
     */
    private final String _largeImageUrl;

    private final JSONObject _jsonData; // オリジナルのjsondataを保持しておく。

    private final JSONObject _extra;

    public PushRemoteDataModel(JSONObject data) throws JSONException, ParseException {
        _jsonData = data;

        // optJSONObject gives null when the section is missing or is not an object. In that case
        // the id, notification id and text are empty and the creation time is null.
        JSONObject jsonMessage = data.optJSONObject(REMOTE_DATA_KEY_MESSAGE);
        if (jsonMessage == null) {
            _messageId = "";
            _notificationId = "";
            _message = "";
            _created_at = null;
        } else {
            _messageId = jsonMessage.optString(REMOTE_DATA_KEY_MESSAGE_ID, "");
            // When a message section lacks notification_id, the id falls back to "0", a value the
            // notifiers can parse as an integer.
            _notificationId = jsonMessage.optString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID, "0");
            _message = jsonMessage.optString(REMOTE_DATA_KEY_MESSAGE_MESSAGE, "");
            // Any ParseException from the date helper is not caught here and propagates to the
            // caller.
            String createdAt = jsonMessage.optString(REMOTE_DATA_KEY_MESSAGE_CREATED_AT);
            _created_at = UtilDataModelHelper.getCreatedAtFromString(createdAt);
        }

        JSONObject jsonV2 = data.optJSONObject(REMOTE_DATA_KEY_V2);
        if (jsonV2 == null) {
            _priority = null;
            _category = null;
            _largeImageUrl = null;
        } else {
            // A missing priority or category key yields a string that no enum constant matches, so
            // the field ends up null, as it does when v2 is absent.
            String priority = jsonV2.optString(REMOTE_DATA_KEY_V2_PRIORITY);
            _priority = PriorityType.parse(priority);
            String category = jsonV2.optString(REMOTE_DATA_KEY_V2_CATEGORY);
            _category = CategoryType.parse(category);
            // Unlike the case with no v2 section, a v2 section without large_image_url gives a
            // non-null value. PushRemoteNotifier treats that as an image to load.
            _largeImageUrl = jsonV2.optString(REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // Null when the payload has no extra object.
        _extra = data.optJSONObject(REMOTE_DATA_KEY_EXTRA);
    }

    public String getMessageId() {
        return _messageId;
    }

    public String getNotificationId() {
        return _notificationId;
    }

    public String getMessage() {
        return _message;
    }

    public Calendar getCreatedAt() {
        return _created_at;
    }

    public PriorityType getPriority() {
        return _priority;
    }

    public CategoryType getCategory() {
        return _category;
    }

    public String getLargeImageUrl() {
        return _largeImageUrl;
    }

    public JSONObject getExtra() {
        return _extra;
    }

    /**
     * Returns the same JSONObject the constructor received, not a copy, so changes made through it
     * are seen by every holder.
     */
    public JSONObject getJsonData() {
        return _jsonData;
    }
}

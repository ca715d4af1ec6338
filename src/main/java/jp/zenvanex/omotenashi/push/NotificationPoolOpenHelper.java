/*
 * Creates and opens the local SQLite file for stored local-notification reservations, with a
 * single table whose column names are exposed as constants for the code that reads and writes it.
 * SQLiteOpenHelper opens the file lazily and calls onCreate when the file doesn't exist yet, or
 * onUpgrade when its stored version is lower than DATABASE_VERSION.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * NotificationPool が Local Notification の予約を保存する DB
 */
class NotificationPoolOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "omotenashi_notification_pool.db";
    /**
     * Raising this makes the next open of an existing file run onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_NAME = "notification_pool";

    static final String KEY_DB_ID = "id";
    static final String KEY_LABEL = "label";
    static final String KEY_SCHEDULED_AT = "scheduled_at";
    static final String KEY_SCHEDULED_ID = "scheduled_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_IMAGE_PATH = "image_path";
    static final String KEY_EXTRA = "extra";
    static final String KEY_PRIORITY = "priority";
    static final String KEY_WHEN = "when_millis";
    static final String KEY_EXPIRE = "expire_millis";
    static final String KEY_JSON = "json";

    NotificationPoolOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so SQLite does not reuse an id even after rows are
        // deleted; priority and the two time columns are integers and the rest are text.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_LABEL + " TEXT, "
                + KEY_SCHEDULED_AT + " TEXT, "
                + KEY_SCHEDULED_ID + " TEXT, "
                + KEY_TITLE + " TEXT, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_NOTIFICATION_ID + " TEXT, "
                + KEY_IMAGE_PATH + " TEXT, "
                + KEY_EXTRA + " TEXT, "
                + KEY_PRIORITY + " INTEGER, "
                + KEY_WHEN + " INTEGER, "
                + KEY_EXPIRE + " INTEGER, "
                + KEY_JSON + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and recreated empty, so stored reservations do not survive a
        // version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}

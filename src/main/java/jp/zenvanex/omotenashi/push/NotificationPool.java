/*
 * Stores scheduled local notifications in a SQLite table and reads them back as PushLocalDataModel
 * objects. add builds a model from its arguments with a fresh random UUID as scheduled id, removes
 * any rows under the same label, inserts the new row and then purges rows whose time has passed.
 * Rows become models again by reading each column through getColumnIndexOrThrow. A missing column
 * makes that reader return null, and several callers answer this by deleting and recreating the
 * whole database. The iterator walks one full-table cursor and closes it only when it reports the
 * end.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPool {

    /**
     * Far-future epoch milliseconds, computed once per pool and written as the expire column of
     * every row this pool inserts.
     */
    private final long _defaultExpireDateMilliSecond;

    private Context _context;
    /**
     * Not final because recreateDB swaps in a new helper; read it at the point of use so a
     * recreated database is picked up.
     */
    private NotificationPoolOpenHelper _helper;

    NotificationPool(Context context) {
        _helper = new NotificationPoolOpenHelper(context);
        _context = context;
        _defaultExpireDateMilliSecond = getMaxCalendarMilliseconds();
    }

    void recreateDB() {
        // Deletes the database file itself, dropping every stored notification, then builds a
        // fresh helper so later calls open a new database instead of the deleted one.
        _context.deleteDatabase(_helper.getDatabaseName());
        _helper = new NotificationPoolOpenHelper(_context);
    }

    public PushLocalDataModel add(String title, String message, Calendar when, String label, LocalNotificationPriority priority, int notificationId, String imagePath, String extra) {
        // Each call gets a new random UUID as scheduled id, so adding the same label twice yields
        // two different scheduled ids.
        PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromData(title, message, when, label, priority, notificationId, imagePath, extra, UUID.randomUUID().toString());
        if (pushLocalDataModel == null) {
            return null;
        }

        // All earlier rows with this label go before the insert, so a label added only through add
        // maps to one row; if the check had to rebuild the database it returns false and nothing
        // is left to remove.
        if (isExistSameScheduleIdInDB(label)) {
            removeNotificationFromDB(label);
        }

        addPushLocalDataModelToDB(pushLocalDataModel);
        OmoteLog.d(pushLocalDataModel.getJsonData().toString());
        // The purge runs after the insert, so a when earlier than the current time is deleted
        // again in the same call even though the model is still returned.
        removePassedNotificationFromDB();

        return pushLocalDataModel;
    }

    /**
     * Stops at the first row that cannot be parsed, so rows after a broken one are not printed.
     */
    void printAllDB() {
        OmoteLog.d("Print All Notification DB");
        Iterator<PushLocalDataModel> iterator = new NotificationPoolIterator();
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            if (pushLocalDataModel == null) {
                break;
            }
            OmoteLog.d(pushLocalDataModel.getJsonData().toString());
        }
    }

    /**
     * The same Calendar feeds both the formatted SCHEDULED_AT text and the WHEN millisecond value,
     * so the two describe one instant. A JSONException is logged and turned into null, which add
     * hands back to its caller.
     */
    private PushLocalDataModel getPushLocalDataModelFromData(String title, String message, Calendar when, String label, LocalNotificationPriority priority, int notificationId, String imagePath, String extra, String scheduledId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LOCAL_DATA_KEY_LABEL", label);
            jsonObject.put("LOCAL_DATA_KEY_SCHEDULED_AT", UtilDataModelHelper.getFormattedDate(when));
            jsonObject.put("LOCAL_DATA_KEY_SCHEDULED_ID", scheduledId);
            jsonObject.put("LOCAL_DATA_KEY_TITLE", title);
            jsonObject.put("LOCAL_DATA_KEY_MESSAGE", message);
            jsonObject.put("LOCAL_DATA_KEY_NOTIFICATION_ID", notificationId);
            jsonObject.put("LOCAL_DATA_KEY_IMAGE_PATH", imagePath);
            jsonObject.put("LOCAL_DATA_KEY_EXTRA", extra);
            jsonObject.put("LOCAL_DATA_KEY_PRIORITY", priority.getPriorityValue());
            jsonObject.put("LOCAL_DATA_KEY_WHEN", when.getTimeInMillis());
            return new PushLocalDataModel(jsonObject);
        } catch (JSONException e) {
            OmoteLog.e("Invalid Parameter");
            return null;
        }
    }

    /**
     * Rebuilds a model from the row at the cursor's current position. The scheduled time comes
     * from the millisecond KEY_WHEN column, not the formatted KEY_SCHEDULED_AT text, and the
     * stored scheduled id is kept rather than replaced by a new UUID.
     */
    private PushLocalDataModel getPushLocalDataModelFromCursor(Cursor cursor) {
        try {
            String title = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_TITLE));
            String message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
            long scheduledAtLong = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
            Calendar scheduledAt = Calendar.getInstance();
            scheduledAt.setTimeInMillis(scheduledAtLong);
            long expireDateMilliSecond = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXPIRE));
            Calendar expireDate = Calendar.getInstance();
            expireDate.setTimeInMillis(expireDateMilliSecond);
            String label = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_LABEL));
            int priority = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_PRIORITY));
            int notificationId = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID));
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_IMAGE_PATH));
            String extra = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXTRA));
            String sheduledId = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_SCHEDULED_ID));
            return getPushLocalDataModelFromData(title, message, scheduledAt, label, LocalNotificationPriority.PRIORITY_FROM_VALUE(priority), notificationId, imagePath, extra, sheduledId);
        } catch (IllegalArgumentException e) {
            OmoteLog.e("cursor may be broken");
            OmoteLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * Produces a far-future timestamp by pushing year, month, day, hour and second to the largest
     * values the default calendar allows.
     */
    private long getMaxCalendarMilliseconds() {
        Calendar defaultExpireSetting = Calendar.getInstance();
        // Month, day, hour and second are set low first, then raised in the order year, month,
        // day, so each getActualMaximum is taken for the year and month already chosen.
        defaultExpireSetting.set(Calendar.MONTH, 0);
        defaultExpireSetting.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.HOUR is the 12-hour field, whose maximum is 11; AM_PM, MINUTE and MILLISECOND
        // keep the values of the current time.
        defaultExpireSetting.set(Calendar.HOUR, 0);
        defaultExpireSetting.set(Calendar.SECOND, 0);

        defaultExpireSetting.set(Calendar.YEAR, defaultExpireSetting.getMaximum(Calendar.YEAR));
        // For a Gregorian calendar this gives December, and the next step then gives day 31.
        defaultExpireSetting.set(Calendar.MONTH, defaultExpireSetting.getActualMaximum(Calendar.MONTH));
        defaultExpireSetting.set(Calendar.DAY_OF_MONTH, defaultExpireSetting.getActualMaximum(Calendar.DAY_OF_MONTH));
        defaultExpireSetting.set(Calendar.HOUR, defaultExpireSetting.getActualMaximum(Calendar.HOUR));
        defaultExpireSetting.set(Calendar.SECOND, defaultExpireSetting.getActualMaximum(Calendar.SECOND));
        return defaultExpireSetting.getTimeInMillis();
    }

    /**
     * Every column is filled from the model except KEY_EXPIRE, which gets the pool-wide default.
     * The label column is written from getId(), and removeSameNotification deletes by getId() as
     * well, so both look rows up by the same value.
     */
    private void addPushLocalDataModelToDB(PushLocalDataModel pushLocalDataModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NotificationPoolOpenHelper.KEY_LABEL, pushLocalDataModel.getId());
        contentValues.put(NotificationPoolOpenHelper.KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(pushLocalDataModel.getScheduledAt()));
        contentValues.put(NotificationPoolOpenHelper.KEY_SCHEDULED_ID, pushLocalDataModel.getScheduledId());
        contentValues.put(NotificationPoolOpenHelper.KEY_TITLE, pushLocalDataModel.getTitle());
        contentValues.put(NotificationPoolOpenHelper.KEY_MESSAGE, pushLocalDataModel.getMessage());
        contentValues.put(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID, pushLocalDataModel.getNotificationId());
        contentValues.put(NotificationPoolOpenHelper.KEY_IMAGE_PATH, pushLocalDataModel.getImagePath());
        contentValues.put(NotificationPoolOpenHelper.KEY_EXTRA, pushLocalDataModel.getExtraString());
        contentValues.put(NotificationPoolOpenHelper.KEY_PRIORITY, pushLocalDataModel.getLocalNotificationPriority().getPriorityValue());
        contentValues.put(NotificationPoolOpenHelper.KEY_WHEN, pushLocalDataModel.getTimeInMillis());
        contentValues.put(NotificationPoolOpenHelper.KEY_EXPIRE, _defaultExpireDateMilliSecond);
        contentValues.put(NotificationPoolOpenHelper.KEY_JSON, pushLocalDataModel.getJsonData().toString());
        _helper.getWritableDatabase().insert(NotificationPoolOpenHelper.TABLE_NAME, null, contentValues);
    }

    /**
     * True when at least one row carries this label. Only the first matching row is parsed; if
     * that fails the whole database is recreated and false is returned.
     */
    private boolean isExistSameScheduleIdInDB(String label) {
        // Both the database and the cursor are closed when this method returns.
        try (SQLiteDatabase db = _helper.getReadableDatabase()) {
            try (Cursor cursor = db.query(NotificationPoolOpenHelper.TABLE_NAME, null, NotificationPoolOpenHelper.KEY_LABEL + " = ?", new String[]{label}, null, null, null)) {
                if (cursor.getCount() <= 0) {
                    return false;
                }
                if (!cursor.moveToFirst()) {
                    OmoteLog.e("failed cursor.moveToFirst().");
                    return false;
                }
                PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromCursor(cursor);
                if (pushLocalDataModel == null) {
                    OmoteLog.e("db may be broken.");
                    recreateDB();
                    return false;
                }
                OmoteLog.d(pushLocalDataModel.getJsonData().toString());
            }
            return true;
        }
    }

    void removeSameNotification(PushLocalDataModel model) {
        removeNotificationFromDB(model.getId());
    }

    /**
     * Deletes every row whose label column equals label, one at a time by its KEY_DB_ID value. The
     * delete clause names the column as id, so it relies on KEY_DB_ID being that column.
     */
    void removeNotificationFromDB(String label) {
        try (SQLiteDatabase db = _helper.getReadableDatabase();
             Cursor cursor = db.query(NotificationPoolOpenHelper.TABLE_NAME, new String[]{NotificationPoolOpenHelper.KEY_DB_ID, NotificationPoolOpenHelper.KEY_LABEL}, NotificationPoolOpenHelper.KEY_LABEL + " = ?", new String[]{label}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return;
            }
            do {
                try {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
                    db.delete(NotificationPoolOpenHelper.TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
                } catch (IllegalArgumentException e) {
                    OmoteLog.e("fatal error in database");
                    recreateDB();
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Empties the table but keeps the database file, unlike recreateDB.
     */
    void removeAllNotification() {
        _helper.getWritableDatabase().delete(NotificationPoolOpenHelper.TABLE_NAME, null, null);
    }

    /**
     * Purges past rows first, then rows matching the model's getId(); a null model only triggers
     * the purge.
     */
    void removePassedAndSameNotificationFromDB(PushLocalDataModel model) {
        removePassedNotificationFromDB();
        if (model != null) {
            removeNotificationFromDB(model.getId());
        }
    }

    /**
     * Deletes rows whose KEY_WHEN is strictly before now, logging each one. Example: with now at
     * 1,000 ms a row at 999 ms is removed and a row at 1,000 ms stays.
     */
    private void removePassedNotificationFromDB() {
        Calendar calendar = Calendar.getInstance();
        long milliSecond = calendar.getTimeInMillis();
        // Only the id, time and message columns are fetched, as that is all the log line and the
        // delete need.
        try (SQLiteDatabase db = _helper.getWritableDatabase();
             Cursor cursor = db.query(NotificationPoolOpenHelper.TABLE_NAME, new String[]{NotificationPoolOpenHelper.KEY_DB_ID, NotificationPoolOpenHelper.KEY_WHEN, NotificationPoolOpenHelper.KEY_MESSAGE}, NotificationPoolOpenHelper.KEY_WHEN + " < ?", new String[]{Long.toString(milliSecond)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return;
            }
            do {
                try {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
                    long whenMilliSecond = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
                    Calendar when = Calendar.getInstance();
                    when.setTimeInMillis(whenMilliSecond);
                    String message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
                    OmoteLog.d("remove passed push data : id : " + id + " : " + UtilDataModelHelper.getFormattedDate(when) + " : " + message);
                    db.delete(NotificationPoolOpenHelper.TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
                } catch (IllegalArgumentException e) {
                    OmoteLog.e("fatal error in database");
                    recreateDB();
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Hands out a fresh full-table iterator; its cursor is closed only once hasNext reports the
     * end.
     */
    Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
        return new NotificationPoolIterator();
    }

    /**
     * Walks every row through one cursor opened at construction from the current _helper. next
     * returns whatever getPushLocalDataModelFromCursor gives, null included for an unparsable row,
     * and advances after each read.
     */
    private class NotificationPoolIterator implements Iterator<PushLocalDataModel> {
        private Cursor _cursor;

        NotificationPoolIterator() {
            _cursor = _helper.getReadableDatabase().query(NotificationPoolOpenHelper.TABLE_NAME, null, null, null, null, null, null, null);
            // hasNext compares position against count, so an empty result reports no elements at
            // once.
            _cursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            // Example: with 3 rows, positions 0, 1 and 2 report true; after the third next the
            // position is 3 and the cursor is closed. Until a caller asks past the last row, the
            // cursor stays open.
            if (_cursor.getCount() > _cursor.getPosition()) {
                return true;
            }
            // 最後まで読んだらカーソルを閉じる
            _cursor.close();
            return false;
        }

        @Override
        public PushLocalDataModel next() {
            PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromCursor(_cursor);
            // Advancing after the read keeps the position one past the row just returned, which is
            // what hasNext compares against the count.
            _cursor.moveToNext();
            return pushLocalDataModel;
        }
    }

}

/*
 * Converts between Calendar and text in one pattern with milliseconds and a numeric zone offset,
 * so a time of 12:34:56.789 at offset +0900 is written ending in T12:34:56.789+0900.
 */
package jp.zenvanex.omotenashi.push;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * 通知データの日時と文字列の相互変換（サーバーの created_at と同じ形式）
 */
final class UtilDataModelHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private UtilDataModelHelper() {
    }

    static String getFormattedDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Written in the calendar's own zone, so the offset matches it.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * 文字列を日時に変換する。空または形式が違う場合は null
     */
    static Calendar getCreatedAtFromString(String createdAt) {
        if (TextUtils.isEmpty(createdAt)) {
            return null;
        }
        try {
            // The offset in the text fixes the instant; the returned calendar uses the default
            // zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(createdAt));
            return calendar;
        } catch (ParseException e) {
            OmoteLog.printStackTrace(e);
            return null;
        }
    }
}

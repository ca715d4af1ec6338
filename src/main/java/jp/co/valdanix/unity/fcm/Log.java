/*
 * Thin wrappers over android.util.Log that tag every message NotificationPlugin and drop it when
 * Config.enableLog is false. Messages are Objects turned into text with toString, so a null
 * message throws a NullPointerException unless logging is off.
 */
package jp.co.valdanix.unity.fcm;

class Log {
    public static final String TAG = "NotificationPlugin";

    public static void d(Object message) {
        // The flag is read on every call, so a change through NotificationPlugin.setEnableLog
        // applies to the next message.
        if (!Config.enableLog) return;
        
        android.util.Log.d(TAG, message.toString());
    }
    
    public static void d(Object message, Throwable tr) {
        if (!Config.enableLog) return;
        
        android.util.Log.d(TAG, message.toString(), tr);
    }
    
    public static void v(Object message) {
        if (!Config.enableLog) return;
        
        android.util.Log.v(TAG, message.toString());
    }
    
    public static void v(Object message, Throwable tr) {
        if (!Config.enableLog) return;
        
        android.util.Log.v(TAG, message.toString(), tr);
    }
    
    public static void i(Object message) {
        if (!Config.enableLog) return;
        
        android.util.Log.i(TAG, message.toString());
    }
    
    public static void i(Object message, Throwable tr) {
        if (!Config.enableLog) return;
        
        android.util.Log.i(TAG, message.toString(), tr);
    }
    
    public static void w(Object message) {
        if (!Config.enableLog) return;
        
        android.util.Log.w(TAG, message.toString());
    }
    
    public static void w(Object message, Throwable tr) {
        if (!Config.enableLog) return;
        
        android.util.Log.w(TAG, message.toString(), tr);
    }
    
    public static void e(Object message) {
        if (!Config.enableLog) return;
        
        android.util.Log.e(TAG, message.toString());
    }
    
    public static void e(Object message, Throwable tr) {
        if (!Config.enableLog) return;
        
        android.util.Log.e(TAG, message.toString(), tr);
    }
}

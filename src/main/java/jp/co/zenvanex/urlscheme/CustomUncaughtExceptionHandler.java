/*
 * Saves the stack trace of any uncaught exception in the app's private shared preferences under
 * "exStackTrace". It then passes the exception to the default handler that was installed when this
 * handler was created. commit writes synchronously, so the trace is stored before the process goes
 * down.
 */
package jp.co.zenvanex.urlscheme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    public CustomUncaughtExceptionHandler(Context context) {
        mContext = context;
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        String stackTrace = errors.toString();

        SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("exStackTrace", stackTrace).commit();

        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}

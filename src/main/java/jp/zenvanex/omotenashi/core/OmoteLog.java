package jp.zenvanex.omotenashi.core;

import android.util.Log;

/**
 * Every method, errors and stack traces included, writes nothing unless debug logging has been
 * enabled; it is off by default.
 */
public class OmoteLog {

  private static final String TAG = "Omotenashi";

  private static boolean sDebugLogEnabled = false;

  static void setDebugLogEnabled(boolean isDebugLogEnabled) {
    OmoteLog.sDebugLogEnabled = isDebugLogEnabled;
  }

  /**
   * Verbose ログ
   *
   * @param format フォーマット文字列
   * @param args 引数
   */
  public static void v(String format, Object... args) {
    if (OmoteLog.sDebugLogEnabled) {
      // Formats with String.format, so a '%' in format needs matching args; the single-argument
      // overloads print the text unchanged.
      Log.v(TAG, String.format(format, args));
    }
  }

  /**
   * Verbose ログ
   *
   * @param msg メッセージ
   */
  public static void v(String msg) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.v(TAG, msg);
    }
  }

  /**
   * Debug ログ
   *
   * @param format フォーマット文字列
   * @param args 引数
   */
  public static void d(String format, Object... args) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.d(TAG, String.format(format, args));
    }
  }

  /**
   * Debug ログ
   *
   * @param msg メッセージ
   */
  public static void d(String msg) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.d(TAG, msg);
    }
  }

  /**
   * Info ログ
   *
   * @param format フォーマット文字列
   * @param args 引数
   */
  public static void i(String format, Object... args) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.i(TAG, String.format(format, args));
    }
  }

  /**
   * Info ログ
   *
   * @param msg メッセージ
   */
  public static void i(String msg) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.i(TAG, msg);
    }
  }

  /**
   * Warning ログ
   *
   * @param format フォーマット文字列
   * @param args 引数
   */
  public static void w(String format, Object... args) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.w(TAG, String.format(format, args));
    }
  }

  /**
   * Warning ログ
   *
   * @param msg メッセージ
   */
  public static void w(String msg) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.w(TAG, msg);
    }
  }

  /**
   * Error ログ
   *
   * @param format フォーマット文字列
   * @param args 引数
   */
  public static void e(String format, Object... args) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.e(TAG, String.format(format, args));
    }
  }

  /**
   * Error ログ
   *
   * @param msg メッセージ
   */
  public static void e(String msg) {
    if (OmoteLog.sDebugLogEnabled) {
      Log.e(TAG, msg);
    }
  }

  /**
   * 例外のスタックトレースを出力(ERROR ログ)
   *
   * @param e 例外
   */
  public static void printStackTrace(Throwable e) {
    // Checked here too so the stack trace string is not built when logging is off.
    if (OmoteLog.sDebugLogEnabled) {
      String stack = Log.getStackTraceString(e);
      OmoteLog.e(stack);
    }
  }
}

package jp.zenvanex.omotenashi.core;

import java.util.Locale;

/**
 * 形式や内容に不備がある場合の例外
 */
public class InvalidSettingException extends RuntimeException {

  /**
   * コンストラクタ
   *
   * @param key 例外が発生した設定値のキー
   * @param message エラーのメッセージ
   */
  public InvalidSettingException(String key, String message) {
    // Message reads "[key] message"; Locale.US keeps formatting independent of device locale.
    super(String.format(Locale.US, "[%s] %s", key, message));
  }
}

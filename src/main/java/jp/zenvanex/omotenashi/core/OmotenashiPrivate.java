/*
 * Static debug hooks that keep no state: the timeout setter and clearDebugInfo do nothing, and the
 * timeout getter always returns 0.
 */
package jp.zenvanex.omotenashi.core;

public final class OmotenashiPrivate {

  private OmotenashiPrivate() {
  }

  /**
   * デバグ用にリクエスト送信のタイムアウト時間を設定（何もしません）
   *
   * @param msec タイムアウト時間
   */
  public static void setDebugRequestTimeoutMsec(int msec) {

  }

  /**
   * デバッグ用にリクエスト送信のタイムアウト時間を取得（常に 0）
   *
   * @return タイムアウト時間
   */
  public static int getDebugRequestTimeoutMsec() {

    return 0;
  }

  /**
   * デバッグ用情報をクリア（何もしません）
   */
  public static void clearDebugInfo() {

  }
}

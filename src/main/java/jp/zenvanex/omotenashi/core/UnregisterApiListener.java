package jp.zenvanex.omotenashi.core;

/**
 * Receives the result of the Unregister request; isSuccess is false when it did not succeed.
 */
public interface UnregisterApiListener {
    /**
     *
     * UnregistrerAPI　の送信完了処理
     *
     * @param isSuccess リクエスト結果<br>
     *                  true:成功<br>
     *                  false:失敗<br>
     */
    void onUnregistered(boolean isSuccess);
}

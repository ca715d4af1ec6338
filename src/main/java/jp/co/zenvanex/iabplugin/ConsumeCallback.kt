/*
 * Receives the result of consuming a product: a JSON string on success, or an integer code and a
 * message on failure.
 */
package jp.co.zenvanex.iabplugin

/** 消費処理の結果を受け取るコールバック（ゲーム側が実装する） */
interface ConsumeCallback {
    fun onSuccess(json: String)
    fun onError(code: Int, message: String)
}

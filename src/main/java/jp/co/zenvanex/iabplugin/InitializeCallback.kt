/*
 * onSuccess carries no data, while a failure arrives as an integer code plus a message.
 */
package jp.co.zenvanex.iabplugin

/** ストアへの接続結果を受け取るコールバック（ゲーム側が実装する） */
interface InitializeCallback {
    fun onSuccess()
    fun onError(code: Int, message: String)
}

/*
 * Receives a result as JSON, a cancel, or an error code with a message.
 */
package jp.co.zenvanex.iabplugin

/** 購入・購入済みアイテム取得の結果を受け取るコールバック（ゲーム側が実装する） */
interface PurchaseCallback {
    fun onSuccess(json: String)
    fun onCancel()
    fun onError(code: Int, message: String)
}

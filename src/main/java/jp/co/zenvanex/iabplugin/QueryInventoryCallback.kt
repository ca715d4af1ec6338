/*
 * A successful query delivers the whole inventory as one JSON string, while a failure arrives as a
 * code plus a message.
 */
package jp.co.zenvanex.iabplugin

/** queryInventory() の結果を受け取るコールバック（ゲーム側が実装する） */
interface QueryInventoryCallback {
    fun onSuccess(json: String)
    fun onError(code: Int, message: String)
}

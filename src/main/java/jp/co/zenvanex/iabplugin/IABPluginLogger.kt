/*
 * Wraps android.util.Log at four levels; only debug output is gated, by a companion flag shared by
 * every instance, so setting it once affects all loggers.
 */
package jp.co.zenvanex.iabplugin

import android.util.Log

/** プラグインのログ出力。debug ログは useDebugLog() で切り替える */
class IABPluginLogger {
    companion object {
        var debug = false
    }

    fun debug(tag: String, message: String) {
        if (debug) {
            Log.d(tag, message)
        }
    }

    fun infomation(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

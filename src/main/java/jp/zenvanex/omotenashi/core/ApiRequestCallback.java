/*
 * Gets a request's response whether its status was a success or not.
 */
package jp.zenvanex.omotenashi.core;

/**
 * API リクエストの結果を受け取るコールバック（メインスレッドで呼ばれる）
 */
interface ApiRequestCallback {
    void onResponse(ApiResponse response);
}

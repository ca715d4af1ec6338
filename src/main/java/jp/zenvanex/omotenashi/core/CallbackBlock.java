/*
 * Has a single method, so a lambda can implement it, and unlike ApiRequest it is public.
 */
package jp.zenvanex.omotenashi.core;

/**
 * リクエスト送信の結果を受け取るコールバック
 */
public interface CallbackBlock {
    void onRequestResult(RequestResponse response);
}

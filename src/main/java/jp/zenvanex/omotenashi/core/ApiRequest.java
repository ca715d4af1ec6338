/*
 * Describes one request that ApiClient sends: its kind, URI, headers built for a given body
 * length, body bytes and result callback. It also has a check that can skip sending in the current
 * context, and a method that returns the context after a send succeeds.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.Map;

/**
 * ApiClient が送信する API リクエスト
 */
interface ApiRequest {
    ApiRequestType getType();

    ApiRequestCallback getCallback();

    Uri getUri();

    Map<String, String> getHeaders(int bodyLength);

    byte[] getBody();

    /**
     * 現在のコンテキストでは送信不要なら true
     */
    boolean shouldSkip(ApiContext apiContext);

    /**
     * 送信成功後のコンテキストを返す
     */
    ApiContext updateContext(ApiContext.Editor editor);
}

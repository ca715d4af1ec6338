/*
 * Deferred factory that builds the actual request once an app viewer ID is known.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

/**
 * App Viewer ID が確定してから作られるリクエスト（コンバージョン待ち）
 */
interface ApiPendingRequest {
    ApiRequest createRequest(Context context, String appViewerId);
}

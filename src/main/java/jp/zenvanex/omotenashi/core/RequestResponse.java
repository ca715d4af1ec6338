/*
 * Turns an internal ApiResponse into a read-only record of one API exchange, kept so callers can
 * check what was actually sent. The constructor copies the request headers and body into
 * JSONObjects and takes the path, response text, status code and success flag. It maps the
 * internal ApiRequestType to the public RequestType through a switch. Getters return these values
 * unchanged, except getResponse, which turns a null body into an empty string.
 */
package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

/**
 * API通信の結果を表すクラス
 *
 * リクエストしたヘッダー情報・Body情報、レスポンスのBodyをデバッグ用に保持しています。
 * 意図した情報のみが送信されているか確認できます。
 *
 */
public class RequestResponse {
    /**
     * リクエスト種別を表す
     */
    public enum RequestType {
        /**
         * ユーザーのセッションを表す
         * 内部事象である。デバッグ用に利用する
         */
        SESSION,
        /**
         * リクエストがpush通知によるアプリ起動を表す
         * 内部事象である。デバッグ用に利用する
         */
        LAUNCH_FROM_PUSH,
        /**
         * リクエストがデバイストークンの変化を表す
         * 内部事象である。デバッグ用に利用する
         */
        DEVICE_TOKEN_RECEIVED,
        /**
         * リクエストがpush通知の有効状態の送信を表す
         */
        IS_ENABLED_PUSH,
        /**
         * リクエストがユーザー情報を消去するリクエストを表す
         */
        UNREGISTER,
        /**
         * 未定義なリクエストを表す
         * 他の定数に該当しないリクエストの場合に利用する
         */
        UNDEFINED;

        /**
         * Maps each listed internal type to its public constant, and any internal value not listed
         * here falls to UNDEFINED. A null argument throws NullPointerException, because switching
         * on an enum dereferences it.
         */
        private static RequestType fromApiRequestType(ApiRequestType apiRequestType) {
            switch (apiRequestType) {
                case SESSION:
                    return SESSION;
                case LAUNCH_FROM_NOTIFICATION:
                    return LAUNCH_FROM_PUSH;
                case REGISTER_TOKEN:
                    return DEVICE_TOKEN_RECEIVED;
                case SEND_ENABLE_PUSH:
                    return IS_ENABLED_PUSH;
                case UNREGISTER:
                    return UNREGISTER;
                default:
                    return UNDEFINED;
            }
        }
    }

    private final JSONObject headers;
    private final JSONObject body;
    private final String endpoint;
    private final String response;
    private final int statusCode;
    private final RequestType requestType;
    private final boolean isSuccess;

    RequestResponse(ApiResponse response) {
        // Headers and body are rebuilt as JSON objects once, at construction, so the getters hand
        // out these same objects on every call.
        headers = new JSONObject(response.getRequestHeaders());
        body = new JSONObject(response.getRequestBody());
        endpoint = response.getRequestPath();
        this.response = response.getResponseBody();
        statusCode = response.getStatusCode();
        // The public type is fixed here through fromApiRequestType, so callers never see the
        // internal ApiRequestType itself.
        requestType = RequestType.fromApiRequestType(response.getRequestType());
        isSuccess = response.isSuccess();
    }

    @SuppressWarnings("unused")
    public JSONObject getHeader() {
        return headers;
    }

    @SuppressWarnings("unused")
    public JSONObject getBody() {
        return body;
    }

    @SuppressWarnings("unused")
    public String getEndpoint() {
        return endpoint;
    }

    @SuppressWarnings("unused")
    public String getResponse() {
        if(response == null) {
            // null が返ることはないと信じたいが、一応ここでもチェック
            return "";
        }
        return response;
    }

    @SuppressWarnings("unused")
    public int getResponseCode() {
        return statusCode;
    }

    @SuppressWarnings("unused")
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * Carries the flag taken from ApiResponse.isSuccess when the object was built, which is kept
     * separate from the numeric status returned by getResponseCode.
     */
    @SuppressWarnings("unused")
    public boolean getIsSuceess() {
        return isSuccess;
    }
}

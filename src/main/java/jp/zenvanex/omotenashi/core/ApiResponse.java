/*
 * Captures one finished exchange for callbacks: the request type and path, the headers and body
 * that were sent, the status code and the response text. The sent body bytes are parsed back into
 * a map of their top-level JSON keys, and success is judged from the status alone.
 */
package jp.zenvanex.omotenashi.core;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 通信の結果（送信したヘッダー・Body とレスポンス）
 */
class ApiResponse {
    private final ApiRequestType requestType;
    private final Map<String, String> requestHeaders;
    private final Map<String, Object> requestBody;
    private final String requestPath;
    private final int statusCode;
    private final String responseBody;

    ApiResponse(ApiRequest request, Map<String, String> requestHeaders, byte[] requestBody,
                int statusCode, String responseBody) {
        this.requestType = request.getType();
        this.requestHeaders = requestHeaders;
        this.requestBody = toMap(requestBody);
        this.requestPath = request.getUri().getPath();
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    private static Map<String, Object> toMap(byte[] body) {
        Map<String, Object> map = new HashMap<>();
        try {
            // A body that isn't a JSON object is logged and leaves the map empty rather than
            // failing construction.
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        return map;
    }

    ApiRequestType getRequestType() {
        return requestType;
    }

    Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    Map<String, Object> getRequestBody() {
        return requestBody;
    }

    String getRequestPath() {
        return requestPath;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResponseBody() {
        return responseBody;
    }

    boolean isSuccess() {
        // 2xx only; status 0, which ApiClient uses for a failed connection, and redirects count as
        // failures.
        return statusCode >= 200 && statusCode < 300;
    }
}

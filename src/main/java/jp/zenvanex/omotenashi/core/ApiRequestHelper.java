/*
 * Builds the pieces of a request: a URI from the server URL plus an already-encoded relative path,
 * a header map, and a JSON body as UTF-8 bytes. Both header variants start from the same base map
 * of app, device, date and ID headers plus a SHA-256 signature, then add their own IDs, with null
 * IDs sent as empty strings. Both body builders add a sandbox flag last before encoding.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API リクエストの URI・ヘッダー・Body を作る
 */
final class ApiRequestHelper {

    private ApiRequestHelper() {
    }

    static Uri getUri(String serverUrl, String relativePath) {
        // appendEncodedPath does not escape, so slashes inside the path stay separators: a server
        // path /api with v1/Conversion gives /api/v1/Conversion.
        return Uri.parse(serverUrl).buildUpon().appendEncodedPath(relativePath).build();
    }

    static Map<String, String> createV1Headers(Context context, Config config, boolean isSandbox,
            Date eventDate, String appViewerId, String uniqueId, String persistentId, int bodyLength,
            PlatformInfoProvider platformInfoProvider) {
        Map<String, String> headers = createHeaders(context, config, isSandbox, eventDate, uniqueId,
                persistentId, bodyLength, platformInfoProvider);
        headers.put("X-Omotenashi-AppViewerId", nonNull(appViewerId));
        return headers;
    }

    static Map<String, String> createV2Headers(Context context, Config config, boolean isSandbox,
            Date eventDate, String userId, String deviceId, String uniqueId, String persistentId,
            int bodyLength, PlatformInfoProvider platformInfoProvider) {
        Map<String, String> headers = createHeaders(context, config, isSandbox, eventDate, uniqueId,
                persistentId, bodyLength, platformInfoProvider);
        headers.put("X-Omotenashi-UserId", nonNull(userId));
        headers.put("X-Omotenashi-DeviceId", nonNull(deviceId));
        return headers;
    }

    private static Map<String, String> createHeaders(Context context, Config config, boolean isSandbox,
            Date eventDate, String uniqueId, String persistentId, int bodyLength,
            PlatformInfoProvider platformInfoProvider) {
        // Uses the device's default time zone with a numeric offset such as +0900; the same string
        // goes to the EventDate header and into the signature.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(eventDate);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Taken from the caller, and it has to equal the length of the body actually written.
        headers.put("Content-Length", String.valueOf(bodyLength));
        headers.put("X-Omotenashi-AppId", config.getAppId());
        headers.put("X-Omotenashi-AppOptions", config.getAppOption());
        headers.put("X-Omotenashi-SdkVersion", Omotenashi.getSdkVersion());
        headers.put("X-Omotenashi-Device", nonNull(Build.MODEL));
        headers.put("X-Omotenashi-Os", "Android " + Build.VERSION.RELEASE);
        headers.put("X-Omotenashi-FcmVersion", platformInfoProvider.getFcmVersion(context));
        headers.put("X-Omotenashi-EventDate", date);
        headers.put("X-Omotenashi-UniqueId", nonNull(uniqueId));
        headers.put("X-Omotenashi-PersistentId", nonNull(persistentId));
        headers.put("X-Omotenashi-Sandbox", isSandbox ? "1" : "0");
        // ソルトはそのまま送らず、リクエストの署名に使う
        headers.put("X-Omotenashi-Signature", sha256(config.getAppId() + uniqueId + date + config.getAppSalt()));
        return headers;
    }

    static byte[] createBody(Map<String, String> body, boolean isSandbox) {
        return toBytes(new JSONObject(body), isSandbox);
    }

    static byte[] createMeasurementEventBody(int eventId, String action, String label, String orderId,
            String sku, String itemName, double price, int quantity, String currency, boolean isSandbox) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put drops a key whose value is null and throws for a NaN or infinite
            // price. In that case the chain stops, the keys put before remain, and the body is
            // still built.
            json.put("eventId", eventId)
                    .put("action", action)
                    .put("label", label)
                    .put("orderId", orderId)
                    .put("sku", sku)
                    .put("itemName", itemName)
                    .put("price", price)
                    .put("quantity", quantity)
                    .put("currency", currency);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        return toBytes(json, isSandbox);
    }

    private static byte[] toBytes(JSONObject json, boolean isSandbox) {
        try {
            // Put last, so it replaces any sandbox key that the caller's map contained.
            json.put("sandbox", isSandbox);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String nonNull(String value) {
        return (value == null) ? "" : value;
    }

    private static String sha256(String value) {
        StringBuilder builder = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                // Masking gives 0 to 255, so each of the 32 digest bytes becomes two hex digits,
                // 64 characters in all.
                builder.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
        }
        return builder.toString();
    }
}

/*
 * Describes one session request for the shared request pipeline. It has the fixed type SESSION,
 * the v2/session URL under the configured server, and v2 headers built from the stored ids, event
 * date and sandbox flag. Its body carries only the numeric notification status. All inputs are
 * captured once at construction, so each getter rebuilds the same request from them; it is never
 * skipped.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/* package */ class SessionApiRequest implements ApiRequest {

    private static final String URI_RELATIVE_PATH = "v2/session";

    private final Context context;
    private final Config config;
    private final boolean isSandbox;
    private final Date eventDate;
    private final String userId;
    private final String deviceId;
    private final String uniqueId;
    private final String persistentId;
    private final NotificationStatus notificationStatus;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    SessionApiRequest(Context context,
                      Config config,
                      boolean isSandbox,
                      Date eventDate,
                      String userId,
                      String deviceId,
                      String uniqueId,
                      String persistentId,
                      NotificationStatus notificationStatus,
                      ApiRequestCallback callback,
                      PlatformInfoProvider platformInfoProvider) {
        this.context = context;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.notificationStatus = notificationStatus;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequestType getType() {
        return ApiRequestType.SESSION;
    }

    @Override
    public ApiRequestCallback getCallback() {
        return callback;
    }

    @Override
    public Uri getUri() {
        return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
    }

    @Override
    public Map<String, String> getHeaders(int bodyLength) {
        return ApiRequestHelper.createV2Headers(
                context,
                config,
                isSandbox,
                eventDate,
                userId,
                deviceId,
                uniqueId,
                persistentId,
                bodyLength,
                platformInfoProvider);
    }

    @Override
    public byte[] getBody() {
        Map<String, String> body = new HashMap<>();
        // The body map holds only strings, so the raw status value is sent as its decimal text. A
        // null notificationStatus would throw NullPointerException here.
        body.put("notificationStatus", String.valueOf(notificationStatus.getRawValue()));
        return ApiRequestHelper.createBody(body, isSandbox);
    }

    @Override
    public boolean shouldSkip(ApiContext context) {
        // Session requests go out whatever the current ApiContext holds.
        return false;
    }

    @Override
    public ApiContext updateContext(ApiContext.Editor editor) {
        // Adds nothing to the editor before building it, so this request leaves no trace of its
        // own in the context.
        return editor.build();
    }
}

/*
 * Describes the unregister request for the shared request pipeline. It uses the v1/Unregister URL
 * under the configured server and v1 headers that carry the app viewer id along with the other
 * ids. Its body has no fields of its own. Unlike the session request, it is skipped when the
 * current ApiContext holds no app viewer id, and it adds nothing to the context.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/* package */ class UnregisterApiRequest implements ApiRequest {

    private static final String URI_RELATIVE_PATH = "v1/Unregister";

    private final Context context;
    private final Config config;
    private final boolean isSandbox;
    private final Date eventDate;
    /**
     * Only passed into the v1 headers; shouldSkip looks at the id held in the ApiContext, not at
     * this field.
     */
    private final String appViewerId;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    public UnregisterApiRequest(
            Context context,
            Config config,
            boolean isSandbox,
            Date eventDate,
            String appViewerId,
            String uniqueId,
            String persistentId,
            ApiRequestCallback callback,
            PlatformInfoProvider platformInfoProvider) {
        this.context = context;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.appViewerId = appViewerId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequestType getType() {
        return ApiRequestType.UNREGISTER;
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
        return ApiRequestHelper.createV1Headers(
                context,
                config,
                isSandbox,
                eventDate,
                appViewerId,
                uniqueId,
                persistentId,
                bodyLength,
                platformInfoProvider);
    }

    @Override
    public byte[] getBody() {
        // An empty map still goes through createBody, so the body is built the same way as other
        // requests, including the sandbox flag.
        return ApiRequestHelper.createBody(Collections.<String, String>emptyMap(), isSandbox);
    }

    @Override
    public boolean shouldSkip(ApiContext context) {
        // TextUtils.isEmpty is true for both null and an empty string, so a missing id and an
        // empty id both cause the request to be skipped.
        return TextUtils.isEmpty(context.getAppViewerId());
    }

    @Override
    public ApiContext updateContext(ApiContext.Editor editor) {
        return editor.build();
    }
}

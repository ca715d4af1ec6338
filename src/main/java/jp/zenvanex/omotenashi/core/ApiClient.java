/*
 * Sends API requests as POSTs on a single background thread and hands each result back on the main
 * thread. There, a 2xx response lets the request derive the next ApiContext, which becomes current
 * and is saved. The one instance holds the shared state: the current ApiContext, the Component and
 * application context given by attach, and a list of pending requests waiting for an app viewer
 * ID. A conversion response supplies that ID; once it is stored, each waiting request is built
 * with it and sent. The conversion request reads its URL, headers and body from the Component, so
 * attach comes before notifyConversion.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Omotenashi API への送信を行うクライアント
 *
 * <p>通信はワーカースレッドで行い、結果はメインスレッドでコールバックする。
 * App Viewer ID が必要なリクエストは、コンバージョンの応答で ID が確定するまで待たせる。</p>
 */
final class ApiClient {

    private static final String CONVERSION_RELATIVE_PATH = "v1/Conversion";
    private static final int TIMEOUT_MSEC = 10000;

    private static ApiClient sInstance;

    /**
     * One worker thread, so requests run one at a time in the order send submitted them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds requests until a conversion response supplies an app viewer ID; it is drained in
     * onConversionResponse, which runs on the main thread.
     */
    private final List<ApiPendingRequest> waitingRequests = new ArrayList<>();
    private Context context;
    private Component component;
    /**
     * Replaced whole and never mutated, since ApiContext is immutable. It is volatile so that a
     * replacement made on the main thread is seen by the worker thread, which reads the app viewer
     * ID while building conversion headers.
     */
    private volatile ApiContext apiContext = new ApiContext(null, null, null);

    private ApiClient() {
    }

    static synchronized ApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new ApiClient();
        }
        return sInstance;
    }

    String getAppViewerId() {
        return apiContext.getAppViewerId();
    }

    /**
     * リクエストを送信する。shouldSkip が true の場合は送信しない
     */
    void send(final ApiRequest request) {
        // Judged against the context current at call time, on the caller's thread.
        if (request.shouldSkip(apiContext)) {
            OmoteLog.i("Request %s is skipped.", request.getType());
            return;
        }
        executor.execute(() -> {
            final ApiResponse response = execute(request);
            // Result handling and the callback run on the main thread, after the worker has
            // finished the HTTP exchange.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (response.isSuccess()) {
                    // The request maps the context current when this runs, not the one at send
                    // time, to its successor; non-2xx responses, including status 0 from a failed
                    // connection, leave the context unchanged.
                    updateContext(request.updateContext(apiContext.edit()));
                }
                ApiRequestCallback callback = request.getCallback();
                if (callback != null) {
                    callback.onResponse(response);
                }
            });
        });
    }

    /**
     * コンバージョンを送信し、サーバーが返す App Viewer ID を保持して、待っていたリクエストを送信する
     */
    void notifyConversion(Context context, String action) {
        // The response goes to onConversionResponse, which stores the ID and releases the waiting
        // requests.
        send(new ConversionApiRequest(component, action, this::onConversionResponse));
    }

    /**
     * App Viewer ID が確定していればすぐに送信し、未確定ならコンバージョンの応答まで待たせる
     */
    void enqueueWaitConversion(Context context, String name, ApiPendingRequest pendingRequest) {
        String appViewerId = getAppViewerId();
        // A null or empty ID means no conversion has succeeded yet, or notifyUninstall has cleared
        // it.
        if (TextUtils.isEmpty(appViewerId)) {
            OmoteLog.i("%s waits for the conversion.", name);
            waitingRequests.add(pendingRequest);
            return;
        }
        // Built with the application context stored by attach.
        send(pendingRequest.createRequest(this.context, appViewerId));
    }

    /**
     * App Viewer ID と送信済みの状態を破棄する
     */
    void notifyUninstall() {
        // Clears all three fields; after this, enqueueWaitConversion queues requests again until a
        // new conversion succeeds.
        updateContext(new ApiContext(null, null, null));
    }

    /**
     * SDK の Component を受け取り、保存済みの状態を読み込む。コンバージョンはこの Component で送信する
     */
    void attach(Component component) {
        this.component = component;
        // The first attach fixes the application context and loads saved state; later calls only
        // swap the Component and keep the in-memory context.
        if (context == null) {
            context = component.getContext().getApplicationContext();
            apiContext = ApiContext.load(context);
        }
    }

    private void updateContext(ApiContext newContext) {
        apiContext = newContext;
        // Before attach there is no context, so the change stays in memory and is not persisted.
        if (context != null) {
            newContext.save(context);
        }
    }

    private void onConversionResponse(ApiResponse response) {
        // On failure the waiting requests stay queued for a later successful conversion.
        if (!response.isSuccess()) {
            OmoteLog.e("Conversion failed: %d", response.getStatusCode());
            return;
        }
        String appViewerId;
        try {
            // Bad JSON or a missing appViewerId key also leaves the queue untouched.
            appViewerId = new JSONObject(response.getResponseBody()).getString("appViewerId");
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return;
        }
        updateContext(apiContext.edit().setAppViewerId(appViewerId).build());

        // Copied and cleared before sending, so each waiting request is sent once and the list is
        // empty when the sends are submitted.
        List<ApiPendingRequest> requests = new ArrayList<>(waitingRequests);
        waitingRequests.clear();
        for (ApiPendingRequest pendingRequest : requests) {
            send(pendingRequest.createRequest(context, appViewerId));
        }
    }

    private static ApiResponse execute(ApiRequest request) {
        byte[] body = request.getBody();
        // Headers are built before connecting and carry the body length, which must match the
        // bytes written below.
        Map<String, String> headers = request.getHeaders(body.length);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MSEC);
            connection.setReadTimeout(TIMEOUT_MSEC);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int statusCode = connection.getResponseCode();
            // Below 400 the normal stream is read. For 4xx and 5xx the error stream is read
            // instead; it can be null, in which case read returns an empty string.
            InputStream is = (statusCode < HttpURLConnection.HTTP_BAD_REQUEST)
                    ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(request, headers, body, statusCode, read(is));
        } catch (IOException e) {
            OmoteLog.printStackTrace(e);
            // Status 0 stands for a connection or I/O failure, and isSuccess is false for it.
            return new ApiResponse(request, headers, body, 0, "");
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        // Reads to the end of the stream in 1 KB chunks, decodes the whole as UTF-8 and closes the
        // stream.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * インストール計測（コンバージョン）のリクエスト
     */
    private static final class ConversionApiRequest implements ApiRequest {
        private final Component component;
        private final String action;
        /**
         * Fixed when the request object is created, so the date header and signature use creation
         * time rather than the moment the worker sends it.
         */
        private final Date eventDate = new Date();
        private final ApiRequestCallback callback;

        ConversionApiRequest(Component component, String action, ApiRequestCallback callback) {
            this.component = component;
            this.action = action;
            this.callback = callback;
        }

        @Override
        public ApiRequestType getType() {
            return ApiRequestType.CONVERSION;
        }

        @Override
        public ApiRequestCallback getCallback() {
            return callback;
        }

        @Override
        public Uri getUri() {
            return ApiRequestHelper.getUri(component.getConfig().getServerUrl(), CONVERSION_RELATIVE_PATH);
        }

        @Override
        public Map<String, String> getHeaders(int bodyLength) {
            // The app viewer ID is read from the shared instance when headers are built on the
            // worker thread; before any conversion succeeds it is null and goes out empty.
            return ApiRequestHelper.createV1Headers(component.getContext(), component.getConfig(),
                    component.getPreference().isSandbox(), eventDate, getInstance().getAppViewerId(),
                    component.getPreference().getOmotenashiId(), component.getPersistentId(), bodyLength,
                    component.getPlatformInfoProvider());
        }

        @Override
        public byte[] getBody() {
            return ApiRequestHelper.createBody(Collections.singletonMap("action", action),
                    component.getPreference().isSandbox());
        }

        @Override
        public boolean shouldSkip(ApiContext apiContext) {
            // Conversions are never skipped, even once an ID is stored.
            return false;
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // Returns the context unchanged; the ID from the response is stored by
            // onConversionResponse instead.
            return editor.build();
        }
    }
}

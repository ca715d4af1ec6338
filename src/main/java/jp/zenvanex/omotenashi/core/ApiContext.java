/*
 * Holds one snapshot of three strings and persists it under fixed keys in a private
 * SharedPreferences file named after the package, so it survives restarts. The snapshot is
 * immutable: edit copies its fields into an Editor whose setters chain, and build returns a new
 * snapshot while the original stays as it was.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * サーバーに登録済みの状態（App Viewer ID・トークン・国）。SharedPreferences に保存され、起動をまたいで残る
 */
final class ApiContext {
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_TOKEN = "OMOTENASHI_TOKEN";
    private static final String KEY_COUNTRY = "OMOTENASHI_COUNTRY";

    private final String appViewerId;
    private final String token;
    private final String country;

    ApiContext(String appViewerId, String token, String country) {
        this.appViewerId = appViewerId;
        this.token = token;
        this.country = country;
    }

    static ApiContext load(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Keys never written load as null, so a first launch yields a context with all three
        // fields null.
        return new ApiContext(preferences.getString(KEY_APP_VIEWER_ID, null),
                preferences.getString(KEY_TOKEN, null), preferences.getString(KEY_COUNTRY, null));
    }

    void save(Context context) {
        // apply saves asynchronously; putString with a null value removes the key, so a null field
        // is absent afterwards and loads back as null.
        getSharedPreferences(context).edit()
                .putString(KEY_APP_VIEWER_ID, appViewerId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_COUNTRY, country)
                .apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    String getAppViewerId() {
        return appViewerId;
    }

    String getToken() {
        return token;
    }

    String getCountry() {
        return country;
    }

    Editor edit() {
        return new Editor(this);
    }

    static final class Editor {
        private String appViewerId;
        private String token;
        private String country;

        private Editor(ApiContext base) {
            appViewerId = base.appViewerId;
            token = base.token;
            country = base.country;
        }

        Editor setAppViewerId(String appViewerId) {
            this.appViewerId = appViewerId;
            return this;
        }

        Editor setToken(String token) {
            this.token = token;
            return this;
        }

        Editor setCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * Each build returns a fresh object, so the Editor can be reused.
         */
        ApiContext build() {
            return new ApiContext(appViewerId, token, country);
        }
    }
}

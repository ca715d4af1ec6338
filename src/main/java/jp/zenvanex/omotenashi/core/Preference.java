/*
 * Wraps two private SharedPreferences stores behind one object. The store named after the app's
 * package holds the on/off switch for API requests. A second store with a fixed name holds a
 * random UUID, which is created on the first read and reused after that. The sandbox flag is kept
 * only in memory and is not persisted.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Preference {
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    private final static String APP_PERSISTENT_NAME = "omo";

    private final Context mContext;
    /**
     * Not persisted, so each new instance starts with false until setSandbox is called.
     */
    private boolean mIsSandbox;

    Preference(Context context) {
        this.mContext = context;
    }

    public void setSandbox(boolean isSandbox) {
        mIsSandbox = isSandbox;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * Omotenashi Id を取得する
     *
     * @return Omotenashi Id
     */
    public String getOmotenashiId() {
        // A null result means no id has been stored yet, so the id is generated lazily on the
        // first call rather than in the constructor.
        String id = getPersistentSharedPreferences().getString(KEY_UUID, null);
        if(id == null) {
            id = UUID.randomUUID().toString();
            // The id is written to the fixed-name store, not the package-named one, so it is
            // looked up there on every later call and the same value comes back.
            getPersistentSharedPreferences().edit().putString(KEY_UUID, id).apply();
        }
        return id;
    }

    /**
     * Omotenashi API へのリクエスト送信が有効かどうかを返す
     *
     * @return {@code true}:有効 {@code false}:無効
     */
    public boolean isRequestEnabled() {
        // Defaults to true, so requests stay enabled until setRequestEnabled(false) has been
        // called once.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    /**
     * Omotenashi API へのリクエスト送信を切り替える
     *
     * @param enabled {@code true}:送信有効 {@code false}:送信無効
     */
    public void setRequestEnabled(boolean enabled) {
        getAppSharedPreferences().edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();
        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", enabled ? "ON" : "OFF");
    }

    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }

}

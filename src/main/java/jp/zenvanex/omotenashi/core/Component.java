/*
 * Holds the shared state for one SDK instance. The context, the manifest-backed Config, the
 * Preference store and the platform info provider are fixed at construction; the response callback
 * can be replaced at any time. It also derives a per-device identifier by MD5-hashing the Android
 * ID into lowercase hex.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

class Component {
    private final Context mContext;
    private final Config mConfig;
    private final Preference mPreference;
    private final PlatformInfoProvider mPlatformInfoProvider;
    /**
     * Not final, unlike the other fields: setCallbackBlock replaces it, and it is null until first
     * set.
     */
    private CallbackBlock mCallbackBlock;

    public Component(Context context, PlatformInfoProvider platformInfoProvider) {
        mContext = context;
        mConfig = new Config(mContext);
        mPreference = new Preference(context);
        mPlatformInfoProvider = platformInfoProvider;
    }

    public Context getContext() {
        return mContext;
    }

    public Config getConfig() {
        return mConfig;
    }

    public Preference getPreference() {
        return mPreference;
    }

    /**
     * setter for mCallbackBlock
     *
     */
    public void setCallbackBlock(CallbackBlock mCallbackBlock) {
        this.mCallbackBlock = mCallbackBlock;
    }

    /**
     * getter for mCallbackBlock
     *
     */
    public CallbackBlock getCallbackBlock() {
        return mCallbackBlock;
    }

    /**
     * Android ID を取得します(MD5 ハッシュに変換して)
     *
     * @return Android ID
     */
    public String getPersistentId() {
        String persistentId =
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Stays empty if hashing fails, so callers get "" instead of an exception. This includes a
        // null Android ID, where getBytes throws and the catch below handles it.
        String persistentIdHash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(persistentId.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into its unsigned value before
                // formatting, so byte -1 becomes 255 and prints as "ff". The 16 MD5 bytes yield 32
                // hex characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            persistentIdHash = builder.toString();
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
        }

        return persistentIdHash;
    }

    public PlatformInfoProvider getPlatformInfoProvider() {
        return mPlatformInfoProvider;
    }
}

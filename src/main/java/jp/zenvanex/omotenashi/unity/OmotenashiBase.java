/*
 * Bridges calls from the Unity side to a single Omotenashi core held in a volatile field.
 * initialize builds the core on the main looper and attaches an OmotenashiCallback, so request
 * results go back to Unity. Other methods read the field once into a local and, if it is still
 * null, log a warning and return a neutral value or do nothing. sendConversion and sendSession
 * post to the same main-thread queue as the creation task, so calls made after initialize from the
 * same thread find the core. Methods that run directly, such as isRequestEnabled, can run before
 * it exists. OmotenashiPush reads the core through getCore.
 */
package jp.zenvanex.omotenashi.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.OmotenashiPrivate;
import jp.zenvanex.omotenashi.core.PlatformDefaultInfoProvider;

/**
 * UnityからAndroidネイティブのオモテナシライブラリを呼び出すブリッジです。
 * リクエスト結果は"OmotenashiCallback"経由でUnity側に送信されます。
 */
public class OmotenashiBase {

    /**
     * Name of the Unity game object that UnitySendMessage targets; it must match the object name
     * on the Unity side.
     */
    private static final String SEND_GAME_OBJECT = "OmotePlugin";

    /**
     * Volatile because it is written by a task on the main thread and read from whichever thread
     * Unity calls in on.
     */
    private volatile Omotenashi omotenashi;

    /**
     * The lock covers only the early check; the core itself is created later on the main thread.
     */
    public synchronized void initialize() {
        // Takes the application context on the calling thread, so the core does not hold the
        // current activity.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (omotenashi != null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Checked again because several initialize calls can each pass the first check before
            // the first posted task runs; this keeps a single core.
            if (this.omotenashi != null) {
                return;
            }
            this.omotenashi = new Omotenashi(context, new PlatformDefaultInfoProvider());
            this.omotenashi.setCallbackBlock(new OmotenashiCallback());
        });
    }

    public void tearDown() {
        // Afterwards every guarded method treats the core as uninitialized, and a new initialize
        // call can create a fresh one.
        this.omotenashi = null;
    }

    public void sendConversion(final String label) {
        // A null label is dropped without a log, unlike a missing core.
        if (label == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The field is read when the task runs, not when it is posted, so a tearDown in
            // between turns the call into a warning.
            Omotenashi omotenashi = this.omotenashi;
            if (omotenashi == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }
            omotenashi.sendConversion(label);
        });
    }

    public void sendSession(String uclApiKey, String uclVersionKey) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Omotenashi omotenashi = this.omotenashi;
            if (omotenashi == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }
            omotenashi.sendSession(uclApiKey, uclVersionKey);
        });
    }

    /**
     * Runs on the caller's thread without posting, so it can run before a pending initialize task.
     */
    public void setRequestEnabled(boolean isEnabled) {
        Omotenashi omotenashi = this.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }
        omotenashi.setRequestEnabled(isEnabled);
    }

    public boolean isRequestEnabled() {
        Omotenashi omotenashi = this.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return false;
        }
        return omotenashi.isRequestEnabled();
    }


    public void setDebugLogEnabled(boolean enabled) {
        // Requires an initialized core even though the setting is applied through a static method.
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }
        Omotenashi.setDebugLogEnabled(enabled);
    }

    public String getServerUrl() {
        Omotenashi omotenashi = this.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return "";
        }

        return omotenashi.getServerUrl();
    }

    /**
     * Static and unguarded, so it works before initialize.
     */
    public String getSdkVersion() {
        return Omotenashi.getSdkVersion();
    }

    public void unregister(final boolean isAllReset) {
        Omotenashi omotenashi = this.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // Reports "Fail" on the same Unity method, so Unity gets a reply even without a core.
            UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, "CallbackUnregister", "Fail");
            return;
        }

        // The core's boolean result is mapped to the "Success" or "Fail" string sent to Unity.
        omotenashi.unregister(isAllReset,
            isSuccess -> UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT,
                "CallbackUnregister",
                (isSuccess) ? "Success" : "Fail"
            )
        );
    }

    public int getDebugRequestTimeoutMsec() {
        // Debug timeout settings are static and need no core.
        return OmotenashiPrivate.getDebugRequestTimeoutMsec();
    }

    public void setDebugRequestTimeoutMsec(final int msec) {
        OmotenashiPrivate.setDebugRequestTimeoutMsec(msec);
    }

    public void setSandbox(final boolean enabled) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it on the main thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Omotenashi omotenashi = this.omotenashi;
            if (omotenashi == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            omotenashi.setSandbox(enabled);
        });
    }

    public String getFcmVersion() {
        Omotenashi omotenashi = this.omotenashi;
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return "";
        }
        return omotenashi.getFcmVersion();
    }

    // パッケージ内（OmotenashiPush）からコアのインスタンスを取得する
    Omotenashi getCore() {
        // Returns null before initialize has finished or after tearDown; callers must check.
        return this.omotenashi;
    }
}

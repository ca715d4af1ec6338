/*
 * Builds the extras Bundle for an app-launch Intent from either a remote push payload or a local
 * notification. Both public entry points feed one private method, which writes five string entries
 * under fixed keys that AppLauncherActivity later reads back by the same names.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * アプリ起動時に利用するIntent (Bundle)を生成する
 *
 */

final class AppLaunchIntentFactory {

    /* Extraデータ に付与するキー類 */
    private final static String EXTRA_KEY_ACTION = "action";
    private final static String EXTRA_KEY_ID = "id";
    private final static String EXTRA_KEY_MESSAGE = "message";
    private final static String EXTRA_KEY_EXTRA = "extra";
    private final static String EXTRA_KEY_ENVELOP = "envelop";

    private AppLaunchIntentFactory() {
        // noop
    }

    public static Bundle createBundleExtra(PushRemoteDataModel remoteModel) {
        // Remote pushes always use the fixed remote action, and the whole JSON payload is written
        // twice: as the extra string and again as the envelop.
        return createBundleExtra(
                NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION,
                remoteModel.getMessageId(),
                remoteModel.getMessage(),
                remoteModel.getJsonData().toString(),
                remoteModel.getJsonData());
    }

    public static Bundle createBundleExtra(String action, PushLocalDataModel localModel) {
        // Local notifications supply their own action string and a separate extra string, so the
        // extra and envelop entries can differ here.
        return createBundleExtra(
                action,
                localModel.getId(),
                localModel.getMessage(),
                localModel.getExtraString(),
                localModel.getJsonData());
    }

    private static Bundle createBundleExtra(String action, String id, String message, String extra, JSONObject envelop) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_ACTION, action);
        bundle.putString(EXTRA_KEY_ID, id);
        bundle.putString(EXTRA_KEY_MESSAGE, message);
        bundle.putString(EXTRA_KEY_EXTRA, extra);
        // The envelop is stored as JSON text. A null JSONObject would throw NullPointerException
        // on this line.
        bundle.putString(EXTRA_KEY_ENVELOP, envelop.toString());
        return bundle;
    }
}

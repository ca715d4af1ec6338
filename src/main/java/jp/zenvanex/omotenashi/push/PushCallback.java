/*
 * Callbacks the push code invokes. One reports a new registration token, and two report success or
 * failure of enable and country updates. Three each cover remote and local notifications:
 * background receipt, foreground receipt and launch from the notification. The remote launch
 * callback also carries a JSONObject. Result pairs success and failure with the ints 1 and 0.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONObject;

/**
 * <p>各処理起動時のコールバック</p>
 */
public interface PushCallback {

    /**
     * <p>トークンを受け取った際に呼び出される処理</p>
     *
     * @param registrationToken トークン
     */
    void onRegistrationTokenReceived(String registrationToken);

    /**<p>Enable通知設定の切り替え時の処理</p>*/
    void onNotificationEnableChanged(Result result);

  /**<p>国コード変更時に呼び出される処理</p>*/
    void onNotificationCountryChanged(Result result);

    /**<p>アプリがバックグラウンドの時のPush受信処理</p>*/
    void onRemoteNotificationReceivedInBackground(PushRemoteDataModel remoteNotificationObject);

    /**<p>アプリがフォアグラウンドの時のPush受信処理</p>*/
    void onRemoteNotificationReceivedInForeground(PushRemoteDataModel remoteNotificationObject);

    /**<p>アプリがPush通知から起動された場合の処理</p>*/
    void onLaunchFromRemotePushNotification(PushRemoteDataModel remoteNotificationObject, JSONObject data);

    /**<p>アプリがフォアグラウンドの時のLocal Notification処理</p>*/
    void onLocalNotificationReceivedInForeground(PushLocalDataModel localNotificationObject);

    /**<p>アプリがバックグラウンドの時のLocal Notification処理</p>*/
    void onLocalNotificationReceivedInBackground(PushLocalDataModel localNotificationObject);

    /**<p>アプリがLocal Notificationから起動された場合の処理</p>*/
    void onLaunchFromLocalNotification(PushLocalDataModel localNotificationObject);


    /**
     * <p>Push設定に伴う設定値Enum</p>
     * <p>設定値にboolean値を用いる条件指定時に用いる</p>
     */
    enum Result {
        /**<p>Push設定成功処理</p>*/
        RESULT_SUCCESS(1),
        /**<p>Push設定失敗処理</p>*/
        RESULT_FAILURE(0);

        /**
         * Fixed per constant, so code comparing the int value sees 1 or 0 only.
         */
        private final int mResult;

        /**
         * <p>条件設定時の0, 1に対応しPush通知設定に使用する</p>
         *
         * @param result 1: 成功 0: 失敗
         */
        Result(int result) {
            mResult = result;
        }

        /**<p>intで成功値、失敗値を用いる条件判定に使用する</p>*/
        public int getResultValue() {
            return mResult;
        }

        /**<p>boolean値の結果をPush通知設定に使用する</p>*/
        public static Result getResult(boolean is_success) {
            // Example: getResult(false).getResultValue() yields 0, and getResult(true) yields 1.
            if (is_success) {
                return RESULT_SUCCESS;
            } else {
                return RESULT_FAILURE;
            }
        }
    }
}

/*
 * Process-wide static flags that gate logging and the display of local notifications.
 */
package jp.co.valdanix.unity.fcm;

class Config {
	static boolean enableLog = true;
	/**
	 * フォーカスの状態／ Local Notificationの発出を行うかどうか
	 */
	static boolean focus = false;
}

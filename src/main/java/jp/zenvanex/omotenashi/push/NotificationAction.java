/*
 * Holds the action strings for launches from remote and local notifications, and converts between
 * a local action and its label, joined by an underscore.
 */
package jp.zenvanex.omotenashi.push;

class NotificationAction {
    static final String LAUNCH_FROM_REMOTE_NOTIFICATION = "jp.co.zenvanex.sdk.launch_from_remote_notification";
    static final String LAUNCH_FROM_LOCAL_NOTIFICATION = "jp.co.zenvanex.sdk.launch_from_local_notification";

    private NotificationAction() {}

    public static String getLocalNotificationActionWithLabel(String notifyLabel) {
        // For the label "sale", this gives LAUNCH_FROM_LOCAL_NOTIFICATION followed by "_sale".
        return String.format("%s_%s", LAUNCH_FROM_LOCAL_NOTIFICATION, notifyLabel);
    }

    public static String getLocalNotificationLabelFromAction(String action) throws IllegalArgumentException {
        if (!action.startsWith(LAUNCH_FROM_LOCAL_NOTIFICATION)) {
            throw new IllegalArgumentException();
        }

        // Removes every occurrence of the prefix plus underscore. The bare local action, which has
        // no underscore, passes the check above and comes back unchanged.
        return action.replace(String.format("%s_", LAUNCH_FROM_LOCAL_NOTIFICATION), "");
    }
}

/*
 * Classifies a launch action: an exact match with the remote constant gives Remote, any action
 * starting with the local constant gives Local, and null or anything else gives Unknown.
 */
package jp.zenvanex.omotenashi.push;

class NotificationType {
    enum Type {
        Local,
        Remote,
        Unknown
    }

    private NotificationType() {

    }

    public static Type getNotificationTypeFromAction(String action) {
        if (action == null) {
            return Type.Unknown;
        }
        if (action.equals(NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION)) {
            return Type.Remote;
        }
        if (action.startsWith(NotificationAction.LAUNCH_FROM_LOCAL_NOTIFICATION)) {
            return Type.Local;
        }
        return Type.Unknown;
    }
}

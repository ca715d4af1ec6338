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
        if (action.equals("jp.co.zenvanex.sdk.launch_from_remote_notification")) {
            return Type.Remote;
        }
        if (action.startsWith("jp.co.zenvanex.sdk.launch_from_local_notification")) {
            return Type.Local;
        }
        return Type.Unknown;
    }
}

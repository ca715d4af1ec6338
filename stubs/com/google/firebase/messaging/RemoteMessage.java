// Stand-in for an FCM message: its data map and its priorities.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Map<String, String> data;
    private final int priority;
    private final int originalPriority;

    /**
     * Takes the data map and priorities directly, whereas Firebase builds its message from a
     * Bundle or its Builder.
     */
    public RemoteMessage(Map<String, String> data, int priority, int originalPriority) {
        this.data = data;
        this.priority = priority;
        this.originalPriority = originalPriority;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getPriority() {
        return priority;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }
}

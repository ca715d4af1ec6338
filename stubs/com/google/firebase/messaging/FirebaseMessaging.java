// Stand-in for FirebaseMessaging (token issue is Google's service): issues one registration token per app and keeps it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private String token;

    public FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // A random UUID, not an FCM-format token.
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}

// Stand-in for FirebaseApp (Firebase is Google's service and can't be had here): named apps of this process,
// each with its own FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final String name;
    private final FirebaseMessaging messaging = new FirebaseMessaging();

    private FirebaseApp(String name) {
        this.name = name;
    }

    /**
     * The context and options are ignored here, whereas Firebase keeps the options for the app; a
     * duplicate name throws as Firebase does.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(name);
        apps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = apps.get(DEFAULT_APP_NAME);
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps.values());
    }

    public String getName() {
        return name;
    }

    /**
     * Only this app's FirebaseMessaging can be returned; any other component type gives null.
     */
    public <T> T get(Class<T> component) {
        return component.isInstance(messaging) ? component.cast(messaging) : null;
    }
}

// Stand-in for Firebase's app options (Firebase Cloud Messaging is Google's service and can't be had here).
package com.google.firebase;

public final class FirebaseOptions {
    private final Builder values;

    private FirebaseOptions(Builder values) {
        this.values = values;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String projectId;
        private String storageBucket;

        public Builder setApiKey(String apiKey) { this.apiKey = apiKey; return this; }
        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setDatabaseUrl(String databaseUrl) { this.databaseUrl = databaseUrl; return this; }
        public Builder setGcmSenderId(String gcmSenderId) { this.gcmSenderId = gcmSenderId; return this; }
        public Builder setProjectId(String projectId) { this.projectId = projectId; return this; }
        public Builder setStorageBucket(String storageBucket) { this.storageBucket = storageBucket; return this; }

        public FirebaseOptions build() {
            // The values are stored without any check, unlike Firebase, whose build throws when
            // the application id is empty.
            return new FirebaseOptions(this);
        }
    }
}

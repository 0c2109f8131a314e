/*
 * Stand-in for Firebase's com.google.firebase.FirebaseOptions: the project, app id and API key an
 * app is made with, kept for tests to read.
 */
package com.google.firebase;

public final class FirebaseOptions {

    public final String projectId;
    public final String applicationId;
    public final String apiKey;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
    }

    public static final class Builder {

        private String projectId;
        private String applicationId;
        private String apiKey;

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}

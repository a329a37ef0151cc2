// Stand-in for the Cast companion library's CastConfiguration: keeps only the app id.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {
    private final String applicationId;

    CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        /**
         * setCastControllerImmersive, setNextPrevVisibilityPolicy and addNotificationAction ignore
         * their arguments here, whereas the Cast companion library's builder records them.
         */
        public Builder setCastControllerImmersive(boolean immersive) {
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }
}

// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth, whose Firebase dependencies are not
// served here). A sign-in picker is not rebuilt: the built Intent starts the stand-in KickoffActivity, which
// signs the stand-in user in at once. Theme, providers, picker layout and legal links are accepted and not shown.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }

        public static final class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public final class SignInIntentBuilder {

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        /**
         * The list is not checked here, while FirebaseUI throws an IllegalArgumentException when
         * the same provider is set twice.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout authMethodPickerLayout) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public Intent build() {
            // The Intent carries no extras, because every option set on this builder was dropped,
            // whereas FirebaseUI passes them to its activity in the Intent.
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class);
        }
    }
}

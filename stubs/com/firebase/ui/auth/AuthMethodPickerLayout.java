// Stand-in for FirebaseUI Auth's AuthMethodPickerLayout (com.firebaseui:firebase-ui-auth, not usable here).
// The stand-in sign-in shows no picker, so the layout and button ids are only held.
package com.firebase.ui.auth;

public class AuthMethodPickerLayout {

    private final int mainLayout;

    private AuthMethodPickerLayout(int mainLayout) {
        this.mainLayout = mainLayout;
    }

    public static class Builder {

        private final int mainLayout;

        public Builder(int mainLayout) {
            this.mainLayout = mainLayout;
        }

        /**
         * The button and policy ids are dropped here, whereas FirebaseUI's builder stores them to
         * bind its picker buttons.
         */
        public Builder setFacebookButtonId(int facebookButton) {
            return this;
        }

        public Builder setGoogleButtonId(int googleButton) {
            return this;
        }

        public Builder setEmailButtonId(int emailButton) {
            return this;
        }

        public Builder setPhoneButtonId(int phoneButton) {
            return this;
        }

        public Builder setTosAndPrivacyPolicyId(int tosPpView) {
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout(mainLayout);
        }
    }
}

// Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth, not usable here): the result of
// the stand-in KickoffActivity. That sign-in never fails, so a response carries no error.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private IdpResponse() {
    }

    /** The response in a sign-in result, or null when there is none (e.g. the sign-in was cancelled). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_IDP_RESPONSE)) {
            return null;
        }
        return new IdpResponse();
    }

    public FirebaseUiException getError() {
        return null;
    }
}

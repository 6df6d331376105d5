// Stand-in for FirebaseUI Auth's sign-in entry activity KickoffActivity (com.firebaseui:firebase-ui-auth, not
// usable here). A sign-in service is not rebuilt: this activity signs in one fixed stand-in user through the
// FirebaseAuth stand-in and returns RESULT_OK with an IdpResponse at once, without showing anything.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand-in Walker", "walker@example.com");
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_IDP_RESPONSE, "password"));
        finish();
    }
}

// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not served here).
// A sign-in service is not rebuilt: the signed-in user is kept in the app's own SharedPreferences file
// "firebase_auth_standin", so it survives restarts like a real sign-in. Only the stand-in sign-in activity
// (com.firebase.ui.auth.KickoffActivity) signs a user in.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private static final String PREFS = "firebase_auth_standin";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            return null;
        }
        // A missing name or email comes back as an empty string here, whereas Firebase's
        // FirebaseUser returns null for them.
        return new FirebaseUser(uid, prefs.getString("displayName", ""), prefs.getString("email", ""));
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }

    /** Stand-in only: called by the stand-in sign-in activity once the user has signed in. */
    public void signInStandInUser(String uid, String displayName, String email) {
        prefs().edit().putString("uid", uid).putString("displayName", displayName)
                .putString("email", email).apply();
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

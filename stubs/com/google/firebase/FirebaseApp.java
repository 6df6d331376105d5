// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not served here).
// It only hands the other Firebase stand-ins the application's Context, as the real default app does.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The default app of this process; throws when no Android application is running. */
    public static FirebaseApp getInstance() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // No Android runtime: handled below.
        }
        if (context == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        // A new object is made on every call here, whereas Firebase's getInstance returns the same
        // default app each time.
        return new FirebaseApp(context);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}

/*
 * Registers with Firebase Cloud Messaging: it fetches and logs the registration token
 * asynchronously, subscribes to the "all" topic, and logs tokens the service later reports as
 * refreshed.
 */
package com.alnedor.walktoandroid;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CloudMessagingService extends FirebaseMessagingService {

    public static void initFirebaseMessaging(){
        // Get token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure only a warning is logged, returning before getResult, which throws
                // for a failed task.
                if (!task.isSuccessful()) {
                    Log.w("LOTTIE", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                Log.d("LOTTIE", token);

            }
        });

        // The subscription is requested immediately, without waiting for the token callback.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    @Override
    public void onNewToken(String token) {
        Log.d("CloudMessagingService", "Refreshed token: " + token);
    }
}

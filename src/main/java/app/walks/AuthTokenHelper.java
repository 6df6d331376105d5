/*
 * Fetches the signed-in Firebase user's ID token asynchronously and passes it either to a caller's
 * callback or, through executeWithToken, to an AsyncTask as its first argument. getIdToken sends
 * the request with forceRefresh false, so a cached token that has not expired may come back.
 * executeWithToken wraps that call in a callback that builds the task's argument array; on failure
 * it shows a toast and logs to Crashlytics. When no user is signed in, no request is made and
 * neither callback method runs.
 */
package app.walks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

public class AuthTokenHelper {

    /**
     * A completed token request reaches at most one of these two methods.
     */
    public interface TokenCallback {
        void onToken(String token);
        void onTokenError(String error);
    }

    public static void executeWithToken(final Context context, final AsyncTask task, final Object... args) {
        getIdToken(new AuthTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                try {
                    // Puts the token ahead of the caller's args: args ("a", 5) become (token, "a",
                    // 5), and empty args give just (token).
                    Object[] newArr = new Object[args.length + 1];
                    newArr[0] = token;
                    if (args.length + 1 > 1)
                        for (int i = 0; i < args.length; i++)
                            newArr[i + 1] = args[i];
                    // AsyncTask.execute throws if the task has already run, so each task instance
                    // works only once; that failure is logged, not rethrown.
                    task.execute(newArr);
                }catch(Exception ex) {
                    FirebaseCrashlytics.getInstance().log("executeWithToken failed: " + args);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTokenError(String error) {
                // Every token failure is shown as a connectivity message, whatever its cause.
                Toast.makeText(context, "No internet connection available", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().log("Failed to get ID token: \n" + error);
            }
        });
    }

    public static void getIdToken(final TokenCallback callback) {

        if(FirebaseAuth.getInstance().getCurrentUser() != null)
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            if (callback != null)
                                callback.onToken(task.getResult().getToken());
                        } else {
                            // A failed task that carries no exception reports nothing, so the
                            // callback may receive neither method.
                            if (callback != null && task.getException() != null)
                                callback.onTokenError(task.getException().getMessage());
                        }
                    }
                });
    }

}

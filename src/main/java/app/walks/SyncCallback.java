/*
 * Handles the result string of a SyncTask started by AppStorage.runSync. Any result other than
 * "failed" clears the SyncTask entry so another sync may start at once. A result other than
 * "onCooldown" is also treated as user data: the authentication time is recorded, finished content
 * is cleared, syncUserData merges the data, progression is pushed back and related state is reset.
 * The success or failure runnable, either of which may be null, runs last.
 */
package app.walks;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import network.tasks.SyncTask;

import java.util.ArrayList;
import java.util.Calendar;

class SyncCallback implements SyncTask.SyncListener {

    final Context context;
    final WalkDatabaseHelper database;
    final Runnable onSuccess;
    final Runnable onFailure;
    SyncCallback(
            Context context,
            WalkDatabaseHelper database,
            Runnable onSuccess , Runnable onFailure) {
        this.context = context;
        this.database = database;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void onResult(String result) {
        if(!result.equals("failed")) {
            AppStorage.removeRunningTask(SyncTask.class.getName());

            if(!result.equals("onCooldown")) {
                AppStorage.setLastAuthenticated(context, Calendar.getInstance().getTimeInMillis() / 1000);

                AppStorage.getDatabase(context).deleteFinishedContent();

                ArrayList<Stage> newChapters = AppStorage.syncUserData(result, context);

                WalkProgress.syncProgressionToServer(AppStorage.getDatabase(context), context, new ReloadRunnable(this), null, false, null);

                // A null list means syncUserData could not read the user record; this is only
                // logged.
                if (newChapters == null) {
                    FirebaseCrashlytics.getInstance().log("\"Could not find user information.\", \"Please check your internet connection and log in again in the options menu\"");
                }

                // Achievements are fetched only when the database holds none.
                if (database.getAchievements().size() == 0) {
                    AchievementManager.syncAchievements(context, null, database, true, null);
                }

                String nativeState = RobinHoodSeeder.getNativeFirstChapterStatus(context);

                if (nativeState.equals("none") == false) {
                    RobinHoodSeeder.setNativeFirstChapterStatus(context, "none");
                }
            }

            if (onSuccess == null) {
                return;
            }
            onSuccess.run();
            return;
        }
        if (onFailure == null) {
            return;
        }
        onFailure.run();
    }
}

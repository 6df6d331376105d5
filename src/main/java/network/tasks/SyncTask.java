/*
 * Runs one syncUserData round trip and signals its start and end through static hooks.
 * onPreExecute sets SyncEvents.syncing and runs onSyncStart. doInBackground packs six String
 * params, writeBack and the JSON of completedAchievements into the query. onPostExecute clears
 * syncing, gives the reply to the listener, then runs onSyncDone and, for a data reply,
 * syncCompleteCallback. The hooks are static, so they apply to every instance, and any of them may
 * be null.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

/**
 * Syncs the user's data with the server: sends the finished content, total distance, unsynced
 * waypoint progress, native first-chapter status and completed achievements, and hands the reply
 * (the user's data as JSON, "onCooldown", or "failed") to the listener on the main thread.
 */
public class SyncTask extends AsyncTask<Object, Void, String> {
    SyncListener listener;
    /**
     * Sent as the string "true" or "false".
     */
    boolean writeBack;
    /**
     * Serialized by Jackson into the completedAchievements parameter, for example {"a1":12}.
     */
    HashMap<String, Long> completedAchievements;
    // Run by AppStorage.syncUserData once the user's "newUser" flag is stored.
    public static Runnable onSyncFinished;
    // Run after every sync that brought the user's data.
    public static Runnable syncCompleteCallback;

    public interface SyncListener {
        void onResult(String result);
    }

    /**
     * Start and end of every sync, and whether one is running.
     */
    public static class SyncEvents {
        public static Runnable onSyncStart;
        public static Runnable onSyncDone;
        public static boolean syncing;
    }

    public SyncTask(SyncListener listener, boolean writeBack, HashMap<String, Long> completedAchievements) {
        this.listener = listener;
        this.writeBack = writeBack;
        this.completedAchievements = completedAchievements;
    }

    @Override
    protected void onPreExecute() {
        // Set on the main thread before the background work starts.
        SyncEvents.syncing = true;
        if (SyncEvents.onSyncStart != null) SyncEvents.onSyncStart.run();
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // Six Strings in this order. A missing or wrongly typed one throws, and the task
            // answers "failed".
            String password = (String) params[0];
            String uid = (String) params[1];
            String progression = (String) params[2];
            String totalDistance = (String) params[3];
            String unsyncedProgress = (String) params[4];
            String nativeChapter = (String) params[5];

            Uri.Builder builder = BackendRequest.endpoint("syncUserData")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("Uid", uid)
                    .appendQueryParameter("progression", progression)
                    .appendQueryParameter("totalDistanceTravelled", totalDistance)
                    .appendQueryParameter("unsyncedProgress", unsyncedProgress)
                    .appendQueryParameter("nativeChapter", nativeChapter)
                    .appendQueryParameter("writeBack", Boolean.toString(writeBack))
                    .appendQueryParameter("completedAchievements", new ObjectMapper().writeValueAsString(completedAchievements));
            return BackendRequest.get(builder);
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Cleared before the listener so it sees no sync running. onSyncDone runs even after a
        // failure.
        SyncEvents.syncing = false;
        listener.onResult(response);
        if (SyncEvents.onSyncDone != null) SyncEvents.onSyncDone.run();
        // Only a reply carrying user data runs this; "failed" and "onCooldown" are skipped.
        if (!response.equals("failed") && !response.equals("onCooldown") && syncCompleteCallback != null) {
            syncCompleteCallback.run();
        }
    }
}

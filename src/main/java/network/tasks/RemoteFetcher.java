/*
 * Fetches the achievements catalogue with getAchievements, passing the password and the time of
 * the catalogue held. isSyncing is true from onPreExecute to onPostExecute, both on the main
 * thread, so other code can tell that a fetch is running. usePrevious is never sent; it only
 * travels with the reply to the listener. The static callbacks are not run by this task.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * Downloads the achievements catalogue. The reply (JSON, or "failed") goes to the listener on the
 * main thread together with the usePrevious flag it was built with.
 */
public class RemoteFetcher extends AsyncTask<Object, Void, String> {
    SyncListener listener;
    boolean usePrevious;
    // Run by AchievementManager.syncAchievements when a result arrives.
    public static Runnable onFetchStart;
    public static Runnable onFetchDone;
    // Run by AchievementManager.syncAchievements once a fetched catalogue is stored.
    public static Runnable syncCallback;
    public static boolean isSyncing;

    public interface SyncListener {
        void onResult(String result, boolean usePrevious);
    }

    public RemoteFetcher(SyncListener listener, boolean usePrevious) {
        this.listener = listener;
        this.usePrevious = usePrevious;
    }

    @Override
    protected void onPreExecute() {
        isSyncing = true;
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[1] goes through String.valueOf, so any object is accepted and null becomes
        // "null".
        String password = (String) params[0];
        // The time of the catalogue the app holds, in seconds (a Long).
        String lastUpdated = String.valueOf(params[1]);

        Uri.Builder builder = BackendRequest.endpoint("getAchievements")
                .appendQueryParameter("password", password)
                .appendQueryParameter("lastUpdated", lastUpdated);
        return BackendRequest.get(builder);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Cleared before the listener runs, so the listener already sees no fetch running.
        isSyncing = false;
        listener.onResult(response, usePrevious);
    }
}

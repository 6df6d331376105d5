/*
 * Runs the getChapter request on a background thread and hands the string result to the listener
 * on the main thread. execute must get three Strings in this order: password, Uid and walk id. Any
 * other type throws at the cast. The listener must be set, because onPostExecute calls it without
 * a check.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * Fetches a walk's first chapter, which is free. The reply ({"Uid", "chapterData"} as JSON,
 * "found", or "failed") goes to the listener on the main thread.
 */
public class ChapterSyncTask extends AsyncTask<Object, Void, String> {
    ChapterSyncListener listener;

    public interface ChapterSyncListener {
        void onResult(String result);
    }

    public ChapterSyncTask(ChapterSyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String password = (String) params[0];
        String uid = (String) params[1];
        String walkId = (String) params[2];

        Uri.Builder builder = BackendRequest.endpoint("getChapter")
                .appendQueryParameter("password", password)
                .appendQueryParameter("Uid", uid)
                .appendQueryParameter("walkID", walkId);
        return BackendRequest.get(builder);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        listener.onResult(response);
    }
}

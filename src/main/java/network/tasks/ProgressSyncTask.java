/*
 * Sends the app's chapter list to the syncChapters request off the main thread and returns the
 * reply through the listener. execute takes three Strings in order: password, Uid, and the
 * chapters JSON already encoded as text. Uri.Builder percent-encodes that JSON into the query. The
 * listener must be non-null, since onPostExecute calls it directly.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * Sends the chapters the app holds ([{"walkID", "chapterNumber", "lastUpdated"}], or "{}" for
 * none) and gets back the user's other chapters. The reply ({"Uid", "chapters"} as JSON, or
 * "failed") goes to the listener on the main thread.
 */
public class ProgressSyncTask extends AsyncTask<Object, Void, String> {
    ProgressSyncListener listener;

    public interface ProgressSyncListener {
        void onResult(String result);
    }

    public ProgressSyncTask(ProgressSyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String password = (String) params[0];
        String uid = (String) params[1];
        String chapters = (String) params[2];

        Uri.Builder builder = BackendRequest.endpoint("syncChapters")
                .appendQueryParameter("password", password)
                .appendQueryParameter("Uid", uid)
                .appendQueryParameter("chapters", chapters);
        return BackendRequest.get(builder);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        listener.onResult(response);
    }
}

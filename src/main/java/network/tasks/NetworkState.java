/*
 * Pings the backend and publishes the outcome through static fields, so every reader sees the
 * latest finished check. Any reply other than "failed" counts as reachable, whatever its body. The
 * flags are set on the main thread in onPostExecute, with reachable and fetchFailed always
 * opposite.
 */
package network.tasks;

import android.os.AsyncTask;

/**
 * Checks that the server can be reached. When done it sets checkFinished, reachable and
 * fetchFailed, and when the server answered it runs callback on the main thread.
 */
public class NetworkState extends AsyncTask<Object, Void, String> {
    public Runnable callback;
    public static boolean checkFinished;
    public static boolean reachable;
    public static boolean fetchFailed;
    // Set while the sign-in picker is open, so that only one is shown.
    public static boolean signInShown;

    @Override
    protected String doInBackground(Object... params) {
        if (!BackendRequest.get(BackendRequest.endpoint("ping")).equals("failed")) {
            return "reachable";
        }
        return "failed";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        reachable = response.equals("reachable");
        fetchFailed = !reachable;
        checkFinished = true;
        // callback runs only on success.
        if (reachable && callback != null) callback.run();
    }
}

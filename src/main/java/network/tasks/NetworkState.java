package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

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
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("ping");
            URL url = new URL(builder.build().toString());
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "reachable";
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        reachable = response.equals("reachable");
        fetchFailed = !reachable;
        checkFinished = true;
        if (reachable && callback != null) callback.run();
    }
}

package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
    // Run after every fetch that did not fail.
    public static Runnable syncCallback;
    public static boolean isSyncing;

    public interface SyncListener {
        void onResult(String result, boolean storedValue);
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
        try {
            String password = (String) params[0];
            // The time of the catalogue the app holds, in seconds (a Long).
            String lastUpdated = String.valueOf(params[1]);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("getAchievements")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("lastUpdated", lastUpdated);
            URL url = new URL(builder.build().toString());
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                return IOUtils.toString(inputStream, "UTF-8");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        isSyncing = false;
        listener.onResult(response, usePrevious);
        if (!response.equals("failed") && syncCallback != null) syncCallback.run();
    }
}

package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        try {
            String password = (String) params[0];
            String uid = (String) params[1];
            String chapters = (String) params[2];

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("syncChapters")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("Uid", uid)
                    .appendQueryParameter("chapters", chapters);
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
        listener.onResult(response);
    }
}

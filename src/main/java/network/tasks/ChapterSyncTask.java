package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        try {
            String password = (String) params[0];
            String uid = (String) params[1];
            String walkId = (String) params[2];

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("getChapter")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("Uid", uid)
                    .appendQueryParameter("walkID", walkId);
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

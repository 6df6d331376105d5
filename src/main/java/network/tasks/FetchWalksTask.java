/*
 * Fetches the walks list on a background thread with a GET request carrying the password, then
 * delivers the body on the UI thread to one of two callbacks. doInBackground records the status in
 * responseCode and returns either the body or "failed". onPostExecute uses that status to choose
 * between the static overrideCallback and the per-task fallbackCallback. The static fetching flag
 * is set when work starts and cleared on delivery, and every instance shares it.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class FetchWalksTask extends AsyncTask<Object, Void, String> {
    int responseCode;
    boolean useCache;
    public Callback fallbackCallback;
    /**
     * Shared by all instances; it is used only when it is non-null and this task's request
     * returned 200.
     */
    public static Callback overrideCallback;
    public Runnable onDone;
    public static boolean fetching;

    public FetchWalksTask(boolean useCache, Callback fallbackCallback, Runnable onDone) {
        this.useCache = useCache;
        this.fallbackCallback = fallbackCallback;
        this.onDone = onDone;
    }

    public interface Callback{
        void onResult(String value, boolean useCache, Runnable onDone);
    }

    @Override
    protected String doInBackground(Object... params) {
        fetching = true;
        try {
            String password = (String) params[0];

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("getWalksv2")
                    .appendQueryParameter("password", password);
            String myUrl = builder.build().toString();
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // If openConnection or the request throws first, responseCode stays 0, so
            // onPostExecute always falls back to fallbackCallback.
            responseCode = conn.getResponseCode();
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                conn.getResponseMessage();
                InputStream inputStream = conn.getInputStream();
                return IOUtils.toString(inputStream, "UTF-8");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }
    @Override
    protected void onPostExecute(String response){
        super.onPostExecute(response);
        fetching = false;
        if (overrideCallback != null && responseCode == HttpURLConnection.HTTP_OK) overrideCallback.onResult(response, useCache, onDone);
        else fallbackCallback.onResult(response, useCache, onDone);
    }
}

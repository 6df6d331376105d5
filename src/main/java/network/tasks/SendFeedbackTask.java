/*
 * Sends a feedback text with the password as query parameters to the sendFeedback endpoint on a
 * background thread. It then runs onDone on the UI thread once the request ends, whatever the
 * outcome.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class SendFeedbackTask extends AsyncTask<Object, Void, String> {
    Runnable onDone;

    public SendFeedbackTask(Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            String password = (String) params[0];
            String feedback = (String) params[1];

            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder percent-encodes each value, so feedback containing spaces or ampersands
            // still forms a single parameter.
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("sendFeedback")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("feedback", feedback);
            String myUrl = builder.build().toString();
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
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
    protected void onPostExecute(String response) {
        // The reply, including "failed" for a non-200 status or an exception, is discarded, so
        // onDone is the only signal the caller gets.
        onDone.run();
    }
}

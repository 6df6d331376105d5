/*
 * Sends a purchase token with the user id and password to the validateAGPurchasev2 endpoint on a
 * background thread, then hands the result to a Callback on the UI thread. The result is the raw
 * reply body when the status is 200. For any other status, or on any exception, it is the string
 * "failed", so callers must tell the two apart by content.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ValidatePurchaseTask extends AsyncTask<Object, String, String> {
    public Callback callback;

    /**
     * Also used by ValidateSubscriptionTask, which reports through this same interface.
     */
    public interface Callback {
        void onResult(String response);
    }

    public ValidatePurchaseTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // Params are positional: password, user id, purchase token. A missing one throws
            // ArrayIndexOutOfBoundsException, which the catch turns into "failed".
            String password = (String) params[0];
            String preferences = (String) params[1];
            String purchaseToken = (String) params[2];

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("validateAGPurchasev2")
                    .appendQueryParameter("purchaseToken", purchaseToken)
                    .appendQueryParameter("Uid", preferences)
                    .appendQueryParameter("password", password);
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
        super.onPostExecute(response);
        callback.onResult(response);
    }
}

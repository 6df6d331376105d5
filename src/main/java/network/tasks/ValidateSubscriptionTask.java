/*
 * Validates a subscription purchase token for a product and user against the
 * validateSubscriptionv2 endpoint on a background thread. It then passes the outcome to a
 * ValidatePurchaseTask.Callback on the UI thread. A 200 status yields the reply body, and any
 * other status or exception yields "failed".
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ValidateSubscriptionTask extends AsyncTask<Object, String, String> {
    public ValidatePurchaseTask.Callback callback;

    public ValidateSubscriptionTask(ValidatePurchaseTask.Callback callback) {
        this.callback = callback;

    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // The parameter order differs from ValidatePurchaseTask: password, purchase token,
            // product id, user id. A non-String element fails the cast and is reported as
            // "failed".
            String password = (String) params[0];
            String purchaseToken = (String) params[1];
            String productID = (String) params[2];
            String uid = (String) params[3];

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("validateSubscriptionv2")
                    .appendQueryParameter("purchaseToken", purchaseToken)
                    .appendQueryParameter("productID", productID)
                    .appendQueryParameter("Uid", uid)
                    .appendQueryParameter("password", password);
            String myUrl = builder.build().toString();
            URL url = new URL(myUrl);

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // The body is read as UTF-8 whatever charset the server declares.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                conn.getResponseMessage();
                InputStream inputStream = conn.getInputStream();
                String string = IOUtils.toString(inputStream, "UTF-8");
                return string;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Runs on the UI thread, so the callback may update views directly.
        callback.onResult(response);
    }
}

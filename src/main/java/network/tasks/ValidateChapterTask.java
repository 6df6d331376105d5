/*
 * Asks the backend to validate a walk chapter purchase, then maps the outcome to WalkCallbacks
 * methods. doInBackground reads six string params in a fixed order: password, user id, walk id,
 * chapter number, purchase token and product id. It builds the request, reads the body and parses
 * it as JSON into the response field. The parsed map and purchaseToken stay on the instance so
 * onPostExecute can forward them to onChapterDownloaded. The string it returns is a status keyword
 * chosen from the reply.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import app.walks.Walk;
import app.walks.WalkCallbacks;

public class ValidateChapterTask extends AsyncTask<Object, Void, String> {
    WalkCallbacks listener;
    Walk product;
    com.android.billingclient.api.BillingClient billingClient;
    int chapterNumber;
    /**
     * Filled in by doInBackground from the JSON reply, and still null if the reply cannot be
     * parsed.
     */
    HashMap<String, Object> response;
    String purchaseToken;

    public ValidateChapterTask(WalkCallbacks listener, com.android.billingclient.api.BillingClient billingClient, Walk product, int chapterNumber) {
        this.listener = listener;
        this.billingClient = billingClient;
        this.product = product;
        this.chapterNumber = chapterNumber;
    }

    @Override
    protected String doInBackground(Object... params) {
        String responseString;
        try {
            String password = (String) params[0];
            String preferences = (String) params[1];
            String walkId = (String) params[2];
            String chapterNumberString = (String) params[3];
            // Kept in a field rather than a local because onPostExecute forwards it along with the
            // downloaded chapter.
            purchaseToken = (String) params[4];
            final String productId = (String) params[5];
            String nativeChapter = null;

            try {
                nativeChapter = (String) params[4];
            } catch (Exception e) {

            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("api.backend.example")
                    .appendPath("validateChapter")
                    .appendQueryParameter("Uid", preferences)
                    .appendQueryParameter("walkID", walkId)
                    .appendQueryParameter("chapterNo", chapterNumberString)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("purchaseToken", purchaseToken)
                    .appendQueryParameter("productID", productId);

            // The native chapter is only sent when its "walkId:" prefix matches this walk
            if (nativeChapter != null && !nativeChapter.equals("none")) {
                try {
                    // Takes the text before the first colon as a walk id. With no colon, indexOf
                    // gives -1 and substring throws, so the catch prints the trace and the
                    // parameter is left out.
                    String checkedWalkID = nativeChapter.substring(0, nativeChapter.indexOf(":"));
                    if (checkedWalkID.equals(walkId)) {
                        builder.appendQueryParameter("addNativeChapter", nativeChapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String myUrl = builder.build().toString();

            URL url = new URL(myUrl);
            InputStream inputStream;
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // All three branches read getInputStream. For an error status, HttpURLConnection
            // throws there, and the outer catch turns that into "failed".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                conn.getResponseMessage();
                inputStream = conn.getInputStream();
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                conn.getResponseMessage();
                inputStream = conn.getInputStream();
            } else {
                conn.getResponseMessage();
                inputStream = conn.getInputStream();
            }

            responseString = IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            responseString = "failed";
        }
        // Parse the reply; if it is not JSON, the raw reply is passed on as the result
        try {
            String preferences = (String) params[1];

            // When responseString is "failed", parsing throws and the outer catch returns "failed"
            // unchanged, so onPostExecute calls onDownloadComplete.
            this.response = new ObjectMapper().readValue(responseString, HashMap.class);

            final String cloudUid = (String) this.response.get("Uid");
            // The free-chapter count is reported only when the reply's Uid equals the user id that
            // was sent. For example, sending "u1" and getting back Uid "u1" with AGCount 3 calls
            // onFreeChaptersUpdated(3).
            if (cloudUid != null && cloudUid.equals(preferences) && this.response.get("AGCount") != null) {
                final int cloudAGs = (Integer) this.response.get("AGCount");
                listener.onFreeChaptersUpdated(cloudAGs);
            }

            try {
                // A missing chapterIsOwned key makes the unboxing throw a NullPointerException.
                // The empty catch then treats the chapter as not owned and the method returns
                // "success".
                if ((Boolean) this.response.get("chapterIsOwned")) {
                    return "already owned";
                }
            } catch (Exception e) {
            }
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return responseString;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Any string other than the five keywords, such as a raw reply body that failed to parse,
        // reaches default and calls no listener method.
        switch (response) {
            case "success":
                listener.onChapterDownloaded(product.walkId, product, chapterNumber, this.response, purchaseToken);
                break;
            case "critical error":
                listener.onDownloadStarted();
                break;
            case "failed":
                listener.onDownloadComplete();
                break;
            case "refresh":
                listener.onUpdateRequired();
                break;
            case "already owned":
                listener.onChapterAlreadyOwnedFree();
                break;
            default:
                break;
        }
    }
}

/*
 * Builds HTTPS URLs for the backend and fetches them with one GET. get has only two outcomes: the
 * UTF-8 body of a 200 reply, or the literal "failed" for any other status or any exception.
 * Callers must therefore test for that string.
 */
package network.tasks;

import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.io.IOUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The backend call that several tasks share: a GET of
 * https://api.backend.example/<endpoint>?..., answering the body of a 200 reply, else "failed".
 */
class BackendRequest {
    static Uri.Builder endpoint(String path) {
        return new Uri.Builder().scheme("https").authority("api.backend.example").appendPath(path);
    }

    static String get(Uri.Builder builder) {
        try {
            URL url = new URL(builder.build().toString());
            // Wrapped by Firebase Performance Monitoring so the request is timed; the connection
            // is otherwise used as usual.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // getResponseCode sends the request. A non-200 status falls through to "failed".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return IOUtils.toString(conn.getInputStream(), "UTF-8");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return "failed";
    }
}

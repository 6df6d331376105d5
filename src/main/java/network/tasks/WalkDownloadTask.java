/*
 * Sends one chapter claim to the backend on a background thread and reports the answer through
 * exactly one callback on the main thread. doInBackground builds the claimChapter query from four
 * or five String params, fetches the body and tries to parse it as JSON into the response field. A
 * parsed map whose "Uid" equals the sent uid becomes "success". Any other body is returned
 * unchanged, and a request that throws leaves "failed". onPostExecute then reads the response
 * field written in the background.
 */
package network.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import app.walks.Walk;
import app.walks.WalkCallbacks;

/**
 * Claims a walk's chapter with one of the user's free chapters. The server answers with JSON
 * ({"Uid", "AGCount", "chapter"}), "already owned" (no free chapter is taken), "no free chapters",
 * or the task gives "failed"; each is reported to the callbacks on the main thread.
 */
public class WalkDownloadTask extends AsyncTask<Object, Void, String> {
    WalkCallbacks callbacks;
    Walk walk;
    int chapterNum;
    /**
     * Set only when the body parses as JSON, and read only in the "success" case, which cannot be
     * reached unless it was set.
     */
    HashMap<String, Object> response;

    public WalkDownloadTask(WalkCallbacks callbacks, Walk walk, int chapterNum) {
        this.callbacks = callbacks;
        this.walk = walk;
        this.chapterNum = chapterNum;
    }

    @Override
    protected String doInBackground(Object... params) {
        String responseString = "failed";
        try {
            // Params come in the order password, uid, walkId, chapter number, all Strings; a
            // missing or non-String one throws here and the task ends with "failed".
            String password = (String) params[0];
            String uid = (String) params[1];
            String walkId = (String) params[2];
            String chapterNumberString = (String) params[3];

            Uri.Builder builder = BackendRequest.endpoint("claimChapter")
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("Uid", uid)
                    .appendQueryParameter("walkID", walkId)
                    .appendQueryParameter("chapterNo", chapterNumberString);
            // The native first-chapter status, when the caller passed it for this walk
            if (params.length > 4) {
                builder.appendQueryParameter("addNativeChapter", (String) params[4]);
            }
            // The body replaces "failed" before parsing, so a body that is not JSON reaches
            // onPostExecute as it is, while a request that throws keeps "failed".
            responseString = BackendRequest.get(builder);
            // Plain-text answers are passed on as they are
            this.response = new ObjectMapper().readValue(responseString, HashMap.class);
            // JSON for another uid, or without "Uid", falls through and returns the raw JSON text,
            // which matches no case below and so is reported as a failed download.
            if (uid.equals(this.response.get("Uid"))) {
                return "success";
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        switch (result) {
            case "success":
                // The user's free chapters left after this claim
                if (response.get("AGCount") != null) callbacks.onFreeChaptersUpdated((Integer) response.get("AGCount"));
                callbacks.onWalkDownloaded(walk, chapterNum, response);
                break;
            case "already owned":
                callbacks.onChapterAlreadyOwned(walk.walkId, walk, chapterNum);
                break;
            case "no free chapters":
                callbacks.onNoFreeChapters();
                break;
            default:
                // Catches "failed" and every body the three cases above do not name.
                callbacks.onChapterDownloadFailed(walk.walkId, walk, chapterNum);
                break;
        }
    }
}

/*
 * Checks that text typed into the library screen's feedback dialog arrives at the BackendRule
 * server, recorded under the signed-in user's uid. setUp resets process-wide statics through
 * FreshProcess before signing in, so the screen starts as in a new process. tearDown clears the
 * two callbacks the screen leaves set. The test polls the server instead of idling once, because
 * the send only completes after work off the main thread.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import backend.standin.BackendRule;
import network.tasks.FetchWalksTask;
import network.tasks.SyncTask;

/**
 * The library's "Give Feedback" dialog, signed in as the stand-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        // Runs before sign-in and before any screen is built, so nothing left by an earlier test
        // in the same JVM reaches this one.
        FreshProcess.reset();
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand In", "standin@example.com");
    }

    @After
    public void tearDown() {
        // Hooks the library screen installs and leaves behind.
        FetchWalksTask.overrideCallback = null;
        SyncTask.syncCompleteCallback = null;
    }

    @Test
    public void theFeedbackTextReachesTheBackendWithTheUsersToken() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Runs the work that setup posted, so the button and its listener are in place before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        activity.feedbackButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("More walks by the sea, please");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Allows up to 200 rounds of 50 ms, about 10 s of wall time, and stops as soon as anything
        // is recorded. Each round also idles the main looper, so callbacks posted back from the
        // request can run.
        for (int i = 0; i < 200 && backend.server().getFeedback().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected entry has the form "uid: text", so it shows both the text and the uid the
        // server received with it.
        assertEquals(Arrays.asList("standin-user: More walks by the sea, please"), backend.server().getFeedback());
    }
}

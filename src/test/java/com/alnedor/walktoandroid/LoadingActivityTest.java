/*
 * Starts the app as the launcher does, through LoadingActivity, and follows it to the screen the
 * app's own code chooses: the tutorial, sign-in, the main chooser, the walk screen or the library.
 * AppHost keeps the stack of started activities and a list of "Class:requestCode" start records,
 * and runs the main looper until a condition holds or a time limit passes. Each test prepares
 * preferences, auth and the database before launch, and reads activity fields or host records
 * afterwards. tearDown finishes every activity left on the stack.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;
import backend.standin.BackendRule;

/**
 * The app's start as the launcher begins it: LoadingActivity, then the screen the app's own code
 * picks, with AppHost doing the system's part (starting activities, granting the step-sensor
 * permission) and the backend stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    Context context;
    /**
     * Each test gets a new host, since the field is initialised per test instance.
     */
    AppHost host = new AppHost();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
    }

    @After
    public void tearDown() {
        // Finishes from the top of the stack down, so each activity closes before the one that
        // started it.
        for (int i = host.stack.size() - 1; i >= 0; i--) {
            host.stack.get(i).controller.get().finish();
        }
    }

    void signedInUserWhoSawTheTutorial() {
        FirebaseAuth.getInstance().signInStandInUser("walker1", "Walker One", "walker1@example.com");
        AppStorage.setShownTutorialCarousel(context, true);
    }

    /** The names on the first-tale tiles, once the chooser shows them. */
    String firstTales(MainActivity main) {
        assertNotNull(main);
        // Waits up to 30 s for five overlay children. Indices 0 and 1 are skipped. Each later
        // child is a RelativeLayout whose first child holds a tale's name.
        host.runUntil(() -> main.firstWalkOverlay != null && main.firstWalkOverlay.getChildCount() == 5, 30000);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 2; main.firstWalkOverlay != null && i < main.firstWalkOverlay.getChildCount(); i++) {
            names.add(((TextView) ((RelativeLayout) main.firstWalkOverlay.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        // Returns List.toString form, such as "[a, b, c]", to compare as one string.
        return names.toString();
    }

    @Test
    public void firstRunShowsTheTutorial() {
        host.launch(LoadingActivity.class);

        assertNotNull(host.runUntilShown(TutorialActivity.class, 20000));
        // The tutorial is the second stack entry, started with request code 9372.
        assertEquals(9372, host.stack.get(1).requestCode);
    }

    @Test
    public void theTutorialGoesOnAfterBackThenAPauseRewindsIt() {
        host.launch(LoadingActivity.class);
        TutorialActivity tutorial = host.runUntilShown(TutorialActivity.class, 20000);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // The tutorial reaches stage 1 by itself. A tap moves it to 2 and back returns it to 1.
        assertTrue(host.runUntil(() -> tutorial.stage == 1, 5000));
        tutorial.dispatchTouchEvent(tap);
        assertTrue(host.runUntil(() -> tutorial.stage == 2, 5000));
        tutorial.onBackPressed();
        assertTrue(host.runUntil(() -> tutorial.stage == 1, 5000));

        // Leaving the app and coming back replays the first clip, after which a tap goes on.
        host.stack.get(1).controller.pause().resume();
        assertTrue(host.runUntil(() -> tutorial.stage == 1, 5000));
        tutorial.dispatchTouchEvent(tap);
        assertTrue(host.runUntil(() -> tutorial.stage == 2, 5000));
    }

    @Test
    public void withoutAUserThePickerSignsInAndTheUsersSyncReachesTheBackend() {
        AppStorage.setShownTutorialCarousel(context, true);
        host.launch(LoadingActivity.class);

        // A "KickoffActivity:54754" start record shows the sign-in picker was opened. The host
        // then completes sign-in, and the new-user flag is stored as the string "true".
        assertTrue(host.runUntil(() -> host.started.contains("KickoffActivity:54754"), 20000));
        assertTrue(host.runUntil(() -> AppStorage.getNewUser(context).equals("true"), 20000));
        assertEquals("standin-user", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertNotNull(host.runUntilShown(MainActivity.class, 30000));
    }

    @Test
    public void aStartClosedBeforeAnyoneSignsInAsksForSignInNoMore() {
        AppStorage.setShownTutorialCarousel(context, true);
        // Built outside the host, so activities it starts are only queued on its shadow and never
        // run.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // The first check found the backend and opened the sign-in picker.
        ShadowActivity.IntentForResult[] picker = {null};
        // A one-element array lets the lambda keep the picker intent it found.
        assertTrue(host.runUntil(() -> (picker[0] = shadowOf(loading.get()).getNextStartedActivityForResult()) != null && picker[0].requestCode == 54754, 20000));
        // The user backs out of the picker, closes the error and then the app.
        shadowOf(loading.get()).receiveResult(picker[0].intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the rest of the lifecycle, as closing the app does.
        loading.pause().stop().destroy();

        // runUntil returns false when its 7 s pass with no new request to sign in, which is the
        // expected result.
        assertFalse(host.runUntil(() -> askedToSignIn(loading.get()), 7000));
    }

    /** Whether activity opened the sign-in picker since the last look. */
    static boolean askedToSignIn(Activity activity) {
        // Reads and discards every queued start-for-result. It returns true at the first with
        // request code 54754, so the intents behind that one stay queued.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == 54754) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSignedInUserChoosesAFirstTaleAndItOpensInTheWalkScreen() {
        signedInUserWhoSawTheTutorial();
        host.launch(LoadingActivity.class);

        MainActivity main = host.runUntilShown(MainActivity.class, 30000);
        assertEquals("[Robin Hood, The Tower Princess, The Long Road East]", firstTales(main));

        // Child 3 is the second tale tile, which the walk screen receives as selectedWalkID.
        main.firstWalkOverlay.getChildAt(3).performClick();
        WalkActivity walk = host.runUntilShown(WalkActivity.class, 30000);
        assertNotNull(walk);
        assertEquals("-LoudYQjwjM0EiGOEMOO", walk.getIntent().getStringExtra("selectedWalkID"));
        // The walk screen is the top stack entry, started with request code 34566.
        assertEquals(34566, host.stack.get(host.stack.size() - 1).requestCode);
    }

    @Test
    public void aFirstTaleWhoseAchievementSyncOutlastsItsTimeoutOpensOnce() {
        signedInUserWhoSawTheTutorial();
        host.launch(LoadingActivity.class);

        MainActivity main = host.runUntilShown(MainActivity.class, 30000);
        assertEquals("[Robin Hood, The Tower Princess, The Long Road East]", firstTales(main));
        // The start's achievement sync did not get through: the walk waits for a sync of its own.
        assertTrue(host.runUntil(() -> AchievementManager.hasAnyAchievements(context), 10000));
        // Deletes the achievements the start's sync stored, so the tapped tale has to sync its
        // own.
        AppStorage.getDatabase(context).getWritableDatabase().delete("achievements", null, null);
        main.firstWalkOverlay.getChildAt(3).performClick();
        assertTrue(host.runUntil(() -> main.firstDownloadDone, 30000));
        assertFalse(AchievementManager.hasAnyAchievements(context));
        // The backend then answers nothing for 12 s: the 10 s timeout opens the walk.
        synchronized (backend.server()) {
            host.runUntil(() -> false, 12000);
        }
        assertTrue(host.started.contains("WalkActivity:34566"));
        // The late sync stores the achievements and opens nothing more.
        assertTrue(host.runUntil(() -> AchievementManager.hasAnyAchievements(context), 10000));
        host.runUntil(() -> false, 1000);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // After the late sync, exactly one WalkActivity start exists, and the chooser has no
        // further started activity.
        assertEquals(1, host.started.stream().filter("WalkActivity:34566"::equals).count());
    }

    @Test
    public void aWalkListCachedOverHalfAnHourAgoIsFetchedAgainForTheFirstTales() {
        signedInUserWhoSawTheTutorial();
        // Cached two hours ago, before the other two first tales were in the catalogue.
        AppStorage.getDatabase(context).addWalk(new Walk("-LoudvdgM7yyjnpH8vv3", "Robin Hood", 4, "s", "d", false));
        // The cache lists only Robin Hood, and its getWalksLastUsed time is 7200 s ago, well over
        // half an hour. So the chooser fetches again and gets all three tales.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("walksCache", "[{\"walkID\":\"-LoudvdgM7yyjnpH8vv3\",\"walkName\":\"Robin Hood\",\"walkNoOfChapters\":4}]")
                .putLong("getWalksLastUsed", System.currentTimeMillis() / 1000 - 7200).apply();
        host.launch(LoadingActivity.class);

        MainActivity main = host.runUntilShown(MainActivity.class, 30000);
        assertEquals("[Robin Hood, The Tower Princess, The Long Road East]", firstTales(main));
    }

    @Test
    public void aStoredWalkResumesInTheWalkScreenAndChangeWalkBringsTheLibrary() {
        signedInUserWhoSawTheTutorial();
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        // Stores walk "w1" with chapter 1 and one waypoint and marks it as the last walk, so the
        // start resumes it.
        db.addWalk(new Walk("w1", "The Walk", 2, "source", "description", true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        db.addWaypoint(new Waypoint(1, "The Gate", "You set off through the gate.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        AppStorage.setLastWalk(context, "w1");
        host.launch(LoadingActivity.class);

        WalkActivity walk = host.runUntilShown(WalkActivity.class, 30000);
        assertNotNull(walk);
        // The second stack entry was started with 9372, the same code the tutorial gets on first
        // run.
        assertEquals(9372, host.stack.get(1).requestCode);
        // The walk screen shows the stored waypoint's title.
        assertEquals("The Gate", walk.storyTitleTextView.getText().toString());

        walk.storyListButton.performClick();
        LibraryActivity library = host.runUntilShown(LibraryActivity.class, 30000);
        assertNotNull(library);
        // The story-list button opens the library with changeWalk set.
        assertTrue(library.getIntent().getBooleanExtra("changeWalk", false));
    }
}

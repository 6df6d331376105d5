/*
 * Checks ProfileActivity's display of stored settings, per-walk progress and achievements, its
 * pace and waypoint-indicator dialogs, and its daily limit on forced syncs. setUp resets statics,
 * signs in and fixes two preferences so the expected texts hold. The test then fills the database
 * or call log before open() builds the screen. The class runs with Robolectric's native graphics
 * mode.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.walks.Achievement;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;
import backend.standin.BackendRule;

/**
 * The profile of the signed-in stand-in user on a device without a step detector.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    Context context;
    SharedPreferences prefs;
    WalkDatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand In", "standin@example.com");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Indicator off and a pace of 100 steps per minute are the starting values the assertions
        // below expect.
        prefs.edit().putBoolean("newWaypointIndicator", false).putInt("averageStepsPerMinute", 100).apply();
        db = AppStorage.getDatabase(context);
    }

    @After
    public void tearDown() {
        // The pace dialog sets StepTracker.stepCount to 140, so it is put back for later tests.
        StepTracker.stepCount = 0;
        AbstractAppActivity.recentlyStarted = false;
    }

    ProfileActivity open() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a button whose click pulses it first, and lets the pulse finish. */
    static void tap(View button) {
        button.performClick();
        // Advances the looper 2 s so the pulse, and the action behind it, finish before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsTheStoredSettingsEachWalksStepsAndTheLatestAchievement() {
        db.addWalk(new Walk("w1", "The Walk", 2, "source", "description", true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        // The fourth constructor arguments, 100 and 50, add up to the "The Walk - 150" line.
        // Second Walk has no waypoints and shows 0.
        db.addWaypoint(new Waypoint(1, "The Gate", "", 100, 100, "", 1, "w1", true, 0, 0, new ArrayList<String>()));
        db.addWaypoint(new Waypoint(2, "The Bridge", "", 50, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        db.addWalk(new Walk("w2", "Second Walk", 1, "source", "description", true));
        // Two unlocked achievements give "Number discovered: 2". The one with 2000 as its last
        // argument, not the one with 1000, is shown as most recent. The locked one is not counted.
        db.addAchievement(new Achievement("first", "Walk a mile", null, false, "", true, 0, "First Steps", 1000));
        db.addAchievement(new Achievement("latest", "Walk to the sea", null, false, "", true, 0, "The Long Road To The Sea", 2000));
        db.addAchievement(new Achievement("locked", "Walk ten miles", null, false, "", false, 0, "Far Away", 0));

        ProfileActivity activity = open();

        assertEquals("Show new waypoint indicator: No", activity.newWaypointIndicatorTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.averageWalkingSpeedTextView.getVisibility());
        // The starting pace of 100 steps per minute is shown as 3mph.
        assertEquals("Average walking speed: \n3mph  ", activity.averageWalkingSpeedTextView.getText().toString());
        assertEquals("Subscribed: No", activity.subscribedTextView.getText().toString());
        String progress = activity.progressListTextView.getText().toString();
        assertTrue(progress.contains("The Walk - 150\n") && progress.contains("Second Walk - 0\n"));
        assertEquals("Number discovered: 2\nMost Recent:", activity.smallAchievementTextView.getText().toString());
        assertEquals("The Long Road\nTo The Sea", activity.lastAchievementTextView.getText().toString());

        activity.averageWalkingSpeedButton.performClick();
        Dialog paceDialog = ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) paceDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setProgress(5);
        assertEquals(140, prefs.getInt("averageStepsPerMinute", 0));
        assertEquals(140, StepTracker.stepCount);
        paceDialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, 140 steps per minute is shown as 4mph.
        assertEquals("Average walking speed: \n4mph  ", activity.averageWalkingSpeedTextView.getText().toString());

        tap(activity.newWaypointIndicatorButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show the \"More story unlocked\" popup on the story page?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("newWaypointIndicator", false));
        assertEquals("Show new waypoint indicator: Yes", activity.newWaypointIndicatorTextView.getText().toString());

        tap(activity.goToAchievementsButton);
        // The achievements button opens AchievementActivity.
        assertEquals(AchievementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceSyncIsRefusedAfterTwoInADay() throws Exception {
        // Each sync leaves two entries: one sync an hour ago, one yesterday (no longer counted).
        int now = (int) (System.currentTimeMillis() / 1000);
        // Only the two entries from an hour ago are inside 24 hours, so the count starts at 2. One
        // sync adds two, giving 4, which the second attempt finds at the limit.
        AppStorage.saveCallTimestamps("checkUserCount", context, new ArrayList<>(Arrays.asList(now - 25 * 3600, now - 25 * 3600, now - 3600, now - 3600)));
        ProfileActivity activity = open();

        tap(activity.checkUserRefreshButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to about 10 s until the sync's two entries are recorded.
        for (int i = 0; i < 200 && AppStorage.countRecentCalls("checkUserCount", context) < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, AppStorage.countRecentCalls("checkUserCount", context));
        assertEquals(View.GONE, activity.slowProgressBar.getVisibility());

        tap(activity.checkUserRefreshButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused attempt shows "Sync reached", adds no entries and leaves the progress bar
        // hidden.
        assertEquals("Sync reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(4, AppStorage.countRecentCalls("checkUserCount", context));
        assertEquals(View.GONE, activity.slowProgressBar.getVisibility());
    }
}

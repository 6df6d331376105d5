/*
 * Robolectric tests drive WalkActivity over a walk seeded into the app database in setUp, feeding
 * steps through StepTracker.reportSteps and draining the main looper so the screen's updates land
 * before the assertions read its views. open() builds the activity for walk w1 with resumeWalk set
 * and keeps the controller in screen, which walkWhileAway and the reopen test use to pause, resume
 * or destroy it, so setUp and then open() must run before either. Image loading and the share
 * screen finish on other threads, so those tests poll the looper with a bounded sleep loop.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.walks.Achievement;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;

/**
 * The walk screen opened for a walk of two chapters whose first chapter (waypoints 1 and 2, 100
 * steps each) is downloaded, with steps coming in through StepTracker as TrackingService reports
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkActivityTest {

    Context context;
    WalkDatabaseHelper db;
    /**
     * Set by open(); walkWhileAway and the reopen test drive the activity's lifecycle through it,
     * so they need open() to have run first.
     */
    ActivityController<WalkActivity> screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        db = AppStorage.getDatabase(context);
        // The walk declares two chapters but only chapter 1 is stored, so finishing its second
        // waypoint runs out of downloaded content and brings the chapter-finished label and dialog
        // that the third test checks.
        db.addWalk(new Walk("w1", "The Walk", 2, "source", "description", true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        // A distance of 0 against 100 steps gives the 0/100 label the first test expects; only
        // this waypoint names an icon file, the Bridge has none.
        db.addWaypoint(new Waypoint(1, "The Gate", "You set off through the gate.", 0, 100, "gate.png", 1, "w1", false, 0, 0, new ArrayList<String>()));
        db.addWaypoint(new Waypoint(2, "The Bridge", "A bridge over the river.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        // The ID names walk w1, chapter 1 and waypoint 1; the steps test expects its title,
        // Gatekeeper, on the achievement view once that waypoint completes.
        db.addAchievement(new Achievement("w1:1:1:Finished", "Reached the gate", null, false, "", false, 0, "Gatekeeper", 0));
        // The icon goes under filesDir/w1 with the name waypoint 1 gives; a real 20x10 PNG is
        // written because the first test waits for it to decode into a drawable.
        File image = new File(context.getFilesDir(), "w1/gate.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The looper is drained after setup() so the first page is already shown when tests read the
     * views; calling it again after a destroy replaces screen with the new controller.
     */
    WalkActivity open() {
        Intent intent = new Intent(context, WalkActivity.class);
        intent.putExtra("selectedWalkID", "w1");
        intent.putExtra("resumeWalk", true);
        screen = Robolectric.buildActivity(WalkActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Added before open() so chapter 1 has three pages; two completed waypoints then leave the
     * Hill as the current page instead of ending the chapter.
     */
    void addThirdWaypoint() {
        db.addWaypoint(new Waypoint(3, "The Hill", "A hill beyond the river.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
    }

    static String page(WalkActivity activity) {
        return activity.storyTitleTextView.getText().toString();
    }

    @Test
    public void showsTheFirstWaypointWithItsImageAndSteps() throws Exception {
        WalkActivity activity = open();

        assertEquals("The Gate", activity.storyTitleTextView.getText().toString());
        assertEquals("You set off through the gate.", activity.storyTextView.getText().toString());
        assertEquals("0/100", activity.distanceTextView.getText().toString());
        // The image is decoded on Glide's threads and handed back through the main looper.
        for (int i = 0; i < 100 && activity.storyImage.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.storyImage.getDrawable());
        // isShown also needs every parent visible, so the whole image area must be shown for a
        // waypoint with an icon.
        assertTrue(activity.storyImage.isShown());
    }

    @Test
    public void stepsMoveTheLabelAndCompleteTheWaypointWithItsAchievement() {
        WalkActivity activity = open();

        // Against a 100-step waypoint the label reads 40/100 and the bar 40.
        StepTracker.reportSteps(context, 40, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40/100", activity.distanceTextView.getText().toString());
        assertEquals(40, activity.walkProgressBar.getProgress());

        // The next 60 steps make exactly 100, so the test expects waypoint 1 marked completed in
        // the database, its achievement on screen and the page moved to the Bridge with its count
        // back at 0/100.
        StepTracker.reportSteps(context, 60, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getWaypoint(1, "w1", 1).completed);
        assertEquals("Gatekeeper", activity.currentAchievementView.achievement.title);
        assertEquals("The Bridge", activity.storyTitleTextView.getText().toString());
        assertEquals("0/100", activity.distanceTextView.getText().toString());
    }

    @Test
    public void lastWaypointBringsChapterFinishedAndDownloadNextChapterReturns7384() {
        WalkActivity activity = open();

        // Each 100-step report completes one waypoint; after both, chapter 1 is marked completed
        // and, with no chapter 2 stored, the label turns to Chapter Finished and a dialog opens.
        StepTracker.reportSteps(context, 100, false);
        shadowOf(Looper.getMainLooper()).idle();
        StepTracker.reportSteps(context, 100, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getChapter(1, "w1").completed);
        assertEquals("Chapter Finished", activity.distanceTextView.getText().toString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The test expects the neutral button to close the screen with result code 7384 for its
        // caller.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(7384, shadowOf(activity).getResultCode());
    }

    @Test
    public void theMenuOpensProfileAndAchievementsAndShareOpensTheShareScreenForThisWalk() throws Exception {
        WalkActivity activity = open();

        ProfileActivityTest.tap(activity.optionsButton);
        assertTrue(activity.optionsMenu.isShown());
        Rect profile = new Rect();
        // The profile item is tapped at its global visible bounds, so the options menu must
        // already be open and laid out.
        activity.profileButton.getGlobalVisibleRect(profile);
        AchievementPopupTest.tap(activity, profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.menuOpen || activity.optionsMenu.isShown());
        // Reset by hand after each started screen so the next tap begins from the same state as
        // the first.
        AbstractAppActivity.recentlyStarted = false;
        ProfileActivityTest.tap(activity.optionsButton);
        ProfileActivityTest.tap(activity.achievementsButton);
        assertEquals(AchievementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AbstractAppActivity.recentlyStarted = false;

        ProfileActivityTest.tap(activity.shareButton);
        // The share intent the walk screen started is handed to a real ShareActivity, whose photo
        // view is polled for up to 100 rounds of 50 ms.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && share.sharePhotoView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected text must match exactly, including its mixed \r\n and \n breaks, the walk's
        // name inside the sentence and the app name at the end.
        assertEquals("I'm on a Quest...\r\n\r\nI've just started Walk To The Walk\r\n\nJoin the Adventure on " + AppStorage.getAppName(),
                ((TextView) share.imageContainer.getChildAt(1)).getText().toString());
    }

    @Test
    public void backAndForwardTurnThroughReachedPagesAndAReopenedScreenKeepsThePage() {
        addThirdWaypoint();
        WalkActivity activity = open();
        // Two 100-step reports complete the Gate and the Bridge, leaving the Hill as the current
        // page.
        StepTracker.reportSteps(context, 100, false);
        StepTracker.reportSteps(context, 100, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The Hill", page(activity));

        // Back twice from the Hill reaches the Gate and forward once shows the Bridge, so each tap
        // moves one reached page.
        activity.backButton.performClick();
        activity.backButton.performClick();
        assertEquals("The Gate", page(activity));
        activity.forwardButton.performClick();
        assertEquals("The Bridge", page(activity));

        // The screen is destroyed and rebuilt; the test expects the page last turned to, the
        // Bridge, to come back, and two forward taps still end on the Hill, so forward stops at
        // the last reached page.
        screen.pause().stop().destroy();
        WalkActivity reopened = open();
        assertEquals("The Bridge", page(reopened));
        reopened.forwardButton.performClick();
        reopened.forwardButton.performClick();
        assertEquals("The Hill", page(reopened));
    }

    /** The screen goes away (another screen in front), steps arrive, and it comes back. */
    void walkWhileAway(int steps) {
        // Steps reported between pause and resume arrive while the screen is not in front;
        // draining the looper after resume lets any popup shown on return be posted before callers
        // read the latest dialog.
        screen.pause();
        StepTracker.reportSteps(context, steps, false);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWaypointCompletedWhileAwayBringsMoreStoryUnlockedUnlessTheProfileHidesIt() {
        addThirdWaypoint();
        open();
        // Reached on screen: the page turns to it, so nothing is left unseen.
        StepTracker.reportSteps(context, 100, false);
        // With no steps this only pauses and resumes, so a null latest dialog shows that the
        // completion seen on screen left nothing to announce.
        walkWhileAway(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 100 steps while paused complete the Bridge out of view, and on return the test expects
        // the More story unlocked dialog.
        walkWhileAway(100);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("More story unlocked", shadowOf(popup).getTitle().toString());
        popup.dismiss();

        // With newWaypointIndicator off, completing the Hill while away gives the chapter finished
        // dialog rather than More story unlocked, and the waypoint is still stored as completed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("newWaypointIndicator", false).apply();
        walkWhileAway(100);
        assertTrue(db.getWaypoint(1, "w1", 3).completed);
        assertEquals("Chapter finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

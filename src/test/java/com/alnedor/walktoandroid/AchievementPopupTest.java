/*
 * Tests the popup WalkActivity shows when an achievement unlocks, under Robolectric. setUp stores
 * walk w1 with one chapter and one waypoint for user1, plus an earned achievement with id
 * "w1:Finished". Each test opens WalkActivity resuming w1 and calls showAchievement. It moves the
 * looper clock forward so the popup appears, then taps it through the activity or reads its text.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import app.walks.Achievement;
import app.walks.AchievementPopup;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;

/**
 * The popup of a just-unlocked achievement on the walk screen, and the notification elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementPopupTest {

    Context context;
    WalkDatabaseHelper db;
    Achievement achievement;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        db = AppStorage.getDatabase(context);
        db.addWalk(new Walk("w1", "The Walk", 1, "source", "description", true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        db.addWaypoint(new Waypoint(1, "The Gate", "You set off.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        // Built earned, dated 1000, so the popup has a finished achievement to show and share.
        achievement = new Achievement("w1:Finished", "Finished the walk", null, false, "", true, 0, "Walker", 1000);
        db.addAchievement(achievement);
    }

    @After
    public void tearDown() {
        // Left by the walk screen and by the share screen's start (whose reset runs on a timer).
        StepTracker.walkListener = null;
        AbstractAppActivity.recentlyStarted = false;
    }

    /**
     * Sends DOWN then UP at the centre of where, through dispatchTouchEvent so the activity's own
     * touch handling sees them, then moves the looper clock 2 s so work posted by the tap runs.
     */
    static void tap(AbstractAppActivity activity, Rect where) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, where.centerX(), where.centerY(), 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, where.centerX(), where.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aPopupOnTheWalkScreenSharesOnItsButtonAndGoesOnATapElsewhere() {
        Intent intent = new Intent(context, WalkActivity.class).putExtra("selectedWalkID", "w1").putExtra("resumeWalk", true);
        WalkActivity activity = Robolectric.buildActivity(WalkActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.showAchievement(activity.rootLayout, achievement, null, db);
        // A second of looper clock lets the popup come in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AchievementPopup popup = activity.currentAchievementView;
        assertTrue(popup.isShown());
        assertEquals(activity.rootLayout, popup.getParent());

        Rect share = new Rect();
        // getGlobalVisibleRect gives window coordinates, the ones dispatchTouchEvent works in.
        popup.shareButton.getGlobalVisibleRect(share);
        tap(activity, share);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("w1:Finished", opened.getStringExtra("achievementID"));

        // A tap in the top-left corner, outside the popup, removes it and clears the activity's
        // reference.
        tap(activity, new Rect(0, 0, 2, 2));
        assertNull(popup.getParent());
        assertNull(activity.currentAchievementView);
    }

    @Test
    public void aLongDescriptionBreaksAtTheSpacesAfterEachThirtyCharacters() {
        Intent intent = new Intent(context, WalkActivity.class).putExtra("selectedWalkID", "w1").putExtra("resumeWalk", true);
        WalkActivity activity = Robolectric.buildActivity(WalkActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Breaks fall before the spaces at indexes 33, 61 and 94. The space at 90, before "and",
        // is passed over, so a break needs a space past each multiple of 30, and that space starts
        // the next line.
        achievement.description = "Walk ten thousand steps every day for a whole week, then walk for one more week after that and rest";

        activity.showAchievement(activity.rootLayout, achievement, null, db);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ArrayList<View> found = new ArrayList<>();
        activity.currentAchievementView.findViewsWithText(found, "Walk ten thousand", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("Walk ten thousand steps every day\n for a whole week, then walk\n for one more week after that and\n rest", ((TextView) found.get(0)).getText().toString());
    }
}

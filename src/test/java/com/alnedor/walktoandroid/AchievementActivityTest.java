/*
 * Tests AchievementActivity under Robolectric with a signed-in Firebase user, against a
 * BackendServer that BackendRule starts for each test. Tests seed achievements, build the activity
 * and idle the main looper. They then read the activity's achievements list, its ListView rows and
 * its scroll position. Two tests also run a sync and poll until background work has rebuilt the
 * list from the backend's achievements.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.WalkDatabaseHelper;
import backend.standin.BackendRule;
import network.tasks.RemoteFetcher;

/**
 * The achievements list of the signed-in stand-in user, without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    Context context;
    WalkDatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand In", "standin@example.com");
        db = AppStorage.getDatabase(context);
    }

    @After
    public void tearDown() {
        // The screen leaves its refresh hook behind; it would recreate this test's activity later.
        RemoteFetcher.syncCallback = null;
    }

    /**
     * Rows without an id, such as the divider whose title is "locked", are listed by title.
     */
    static ArrayList<String> ids(ArrayList<Achievement> list) {
        ArrayList<String> ids = new ArrayList<>();
        for (Achievement achievement : list) {
            ids.add(achievement.id == null ? achievement.title : achievement.id);
        }
        return ids;
    }

    /**
     * Joins the text of every TextView under view, depth first, each followed by "|"; a row with a
     * title and a description gives "Title|Description|", and views without text add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        String all = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return all;
    }

    @Test
    public void listsEarnedHeroicFirstNewestFirstThenTheLockedDividerHidingLockedHeroic() {
        // Arguments used here: heroic is the fourth, completed the sixth, title the eighth and
        // dateEarned the last. So "old", "new" and "heroicEarned" are earned at 1000, 3000 and
        // 2000.
        db.addAchievement(new Achievement("old", "Walk a mile", null, false, "", true, 0, "Old Boots", 1000));
        db.addAchievement(new Achievement("far", "Walk ten miles", null, false, "", false, 0, "Far Away", 0));
        db.addAchievement(new Achievement("heroicLocked", "Walk as a hero", null, true, "", false, 0, "Hero", 0));
        db.addAchievement(new Achievement("new", "Finish a chapter", null, false, "", true, 0, "Chapter One", 3000));
        db.addAchievement(new Achievement("heroicEarned", "A heroic walk", null, true, "", true, 0, "Old Hero", 2000));
        // Six more locked rows make the list long enough to need scrolling.
        for (int i = 1; i <= 6; i++) {
            db.addAchievement(new Achievement("more" + i, "Walk on", null, false, "", false, 0, "Further", 0));
        }

        // Opened from the unlock notification of the first locked row.
        Intent intent = new Intent(context, AchievementActivity.class).putExtra("earnedAchievement", "far");
        AchievementActivity activity = Robolectric.buildActivity(AchievementActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The earned heroic row comes first despite its older date, then the other earned rows
        // newest first (3000 before 1000), the divider, then locked rows. Counting 3 earned, the
        // divider, "far" and six more gives the 11 rows below; the locked heroic row is left out.
        assertEquals("[heroicEarned, new, old, locked, far, more1]", ids(activity.achievements).subList(0, 6).toString());
        assertEquals("locked", activity.achievements.get(3).title);
        android.widget.ListView list = activity.achievementList;
        assertEquals(11, list.getAdapter().getCount());
        assertTrue(texts(activity.adapter.getView(1, null, list)).startsWith("Chapter One|Finish a chapter|Date earned: "));
        assertEquals("Locked|", texts(activity.adapter.getView(3, null, list)));
        // A locked row shows "?" in place of its title.
        assertEquals("?|Walk ten miles|", texts(activity.adapter.getView(4, null, list)));
        // The list is scrolled so that row 4, "far", the achievement named in the intent, is
        // first.
        assertEquals(4, list.getFirstVisiblePosition());
    }

    @Test
    public void aSyncRefreshesTheScreenOpenedAfterAnEarlierOneClosed() throws Exception {
        db.addAchievement(new Achievement("old", "Walk a mile", null, false, "", true, 0, "Old Boots", 1000));
        // The first screen runs through to destroy, so the sync must refresh the second, live one.
        Robolectric.buildActivity(AchievementActivity.class).setup().pause().stop().destroy();
        ActivityController<AchievementActivity> controller = Robolectric.buildActivity(AchievementActivity.class).setup();
        assertEquals("[old]", ids(controller.get().achievements).toString());

        // The backend's achievements include shareAmount, so it can appear only after the sync's
        // refresh reaches this screen.
        AchievementManager.syncAchievements(context, null, db, true, null);
        LibraryActivityTest.waitFor(() -> ids(controller.get().achievements).contains("shareAmount"));
    }

    @Test
    public void anEmptyListOffersASyncThatFillsItFromTheBackend() throws Exception {
        ActivityController<AchievementActivity> controller = Robolectric.buildActivity(AchievementActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, controller.get().achievements.size());

        // With no achievements stored, the screen offers this dialog; its negative button is the
        // one that starts the sync.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Achievements not available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A successful sync rebuilds the screen with the backend's achievements.
        for (int i = 0; i < 200 && controller.get().achievements.isEmpty(); i++) {
            // Up to 200 waits of 50 ms, about 10 s, idling the main looper each time so callbacks
            // posted by the sync run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<String> shown = ids(controller.get().achievements);
        // The divider, then the backend's 23 achievements but its locked heroic one; none is earned.
        assertEquals(23, shown.size());
        // Nothing is earned, so the divider heads the list.
        assertEquals("locked", shown.get(0));
        assertTrue(shown.contains("shareAmount"));
        assertFalse(shown.contains("heroicCumulativeDistance"));
    }
}

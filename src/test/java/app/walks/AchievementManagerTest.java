/*
 * Checks under Robolectric how steps and shares unlock achievements stored in the app database for
 * user "user1". Each test seeds achievements directly, then drives them through
 * WalkProgress.recordDistance or AchievementManager.resolveAchievement and incrementProgress. It
 * checks both what the call returned and what the database now holds. recordDistance gives null
 * when nothing unlocks and otherwise the list of newly unlocked achievements.
 */
package app.walks;

import com.alnedor.walktoandroid.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Achievements unlocked by the app's own rules, as the step reports and the share screen reach
 * them, for a user without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementManagerTest {

    Context context;
    WalkDatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        // The uid is stored before getDatabase; the last test shows the database follows the uid
        // it was opened under, so this order picks user1's data.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        db = AppStorage.getDatabase(context);
    }

    /**
     * One ">=" predicate for user1, returned as a mutable ArrayList so a test can addAll further
     * predicates, as the days-in-a-row test does.
     */
    static ArrayList<AchievementPredicate> predicates(String name, String amount) {
        return new ArrayList<>(Arrays.asList(new AchievementPredicate(name, ">=", amount, null, "user1")));
    }

    @Test
    public void stepsUnlockTheDistanceAchievementButNotTheHeroicOneWithoutSubscription() {
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 100 steps", predicates("Amount", "100"), false, "", false, 0, "First Steps", 0));
        db.addAchievement(new Achievement("heroicCumulativeDistance", "Walk 100 heroic steps", predicates("Amount", "100"), true, "", false, 0, "Hero's Road", 0));

        // 60 steps is below the 100 needed, so nothing unlocks; the second call brings the total
        // to 120, which passes.
        assertNull(WalkProgress.recordDistance(context, 60, db));
        assertFalse(db.getAchievement("cumulativeDistance").completed);

        // Both bounds are in seconds, so the check below also proves dateEarned is stored in
        // seconds, stamped during the call.
        long before = System.currentTimeMillis() / 1000;
        ArrayList<Achievement> unlocked = WalkProgress.recordDistance(context, 60, db);
        long after = System.currentTimeMillis() / 1000;

        assertEquals(1, unlocked.size());
        assertEquals("cumulativeDistance", unlocked.get(0).id);
        Achievement stored = db.getAchievement("cumulativeDistance");
        assertTrue(stored.completed);
        assertTrue(stored.dateEarned >= before && stored.dateEarned <= after);
        assertEquals(1, db.getCompletedAchievementDates().size());
        // The heroic achievement, built with heroic set to true, has the same 100-step predicate,
        // which was reached, yet it stays locked with dateEarned still 0.
        Achievement heroic = db.getAchievement("heroicCumulativeDistance");
        assertFalse(heroic.completed);
        assertEquals(0, heroic.dateEarned);
    }

    @Test
    public void sharesClimbTheShareLevelsCarryingTheCount() {
        db.addAchievement(new Achievement("shareAmount", "Share 2 times", predicates("Amount", "2"), false, "", false, 0, "Herald", 0));
        db.addAchievement(new Achievement("shareAmount2", "Share 3 times", predicates("3", "Amount"), false, "", false, 0, "Town Crier", 0));

        Achievement first = AchievementManager.resolveAchievement(db, null, "shareAmount");
        // Progress 1 of 2 completes nothing; the second share, resolved afresh from the database,
        // reaches 2 and returns shareAmount.
        assertNull(AchievementManager.incrementProgress(context, first, null));
        assertEquals("shareAmount", AchievementManager.incrementProgress(context, AchievementManager.resolveAchievement(db, null, "shareAmount"), null).id);

        assertTrue(db.getAchievement("shareAmount").completed);
        // Once shareAmount is complete, resolving that id yields the next level, shareAmount2,
        // carrying the count of 2, so one more share reaches its 3.
        Achievement next = AchievementManager.resolveAchievement(db, null, "shareAmount");
        assertEquals("shareAmount2", next.id);
        assertEquals(2, next.progress);
        assertEquals("Share 3 times", next.description);

        assertEquals("shareAmount2", AchievementManager.incrementProgress(context, next, null).id);
        assertTrue(db.getAchievement("shareAmount2").completed);
        // With every level complete, resolving gives null.
        assertNull(AchievementManager.resolveAchievement(db, null, "shareAmount"));
    }

    /** The key recordDistance gives the day that many days before today. */
    static String dayKey(int daysAgo) {
        // The key joins day of year and year; Calendar.add carries across a year boundary, so a
        // day four days back from early January gets the earlier year.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return day.get(Calendar.DAY_OF_YEAR) + "-" + day.get(Calendar.YEAR);
    }

    @Test
    public void daysInARowCountOnlyDaysThatFollowEachOther() {
        ArrayList<AchievementPredicate> twoDaysOf100 = predicates("Steps In One Day", "100");
        twoDaysOf100.addAll(predicates("Days Other Predicates Have Been Achieved In A Row", "2"));
        db.addAchievement(new Achievement("stepsPerDayTierOne", "Walk 100 steps two days in a row", twoDaysOf100, false, "", false, 0, "Steady", 0));
        db.addTravellingDay(new NamedCount(dayKey(4), 150));

        // 150 four days ago and 150 today, with three days between them without steps.
        WalkProgress.recordDistance(context, 150, db);
        // Counts run oldest first with missing days as 0: four days ago (150), three empty days,
        // today (150). Two days reached 100, but they do not follow each other, so the achievement
        // stays locked.
        assertEquals(Arrays.asList(150, 0, 0, 0, 150), WalkProgress.getDailyCounts(db));
        assertFalse(db.getAchievement("stepsPerDayTierOne").completed);

        // Yesterday with 150 now joins today's 150, so a further 10 steps re-evaluates the
        // predicates and finds two days in a row.
        db.addTravellingDay(new NamedCount(dayKey(1), 150));
        WalkProgress.recordDistance(context, 10, db);
        assertTrue(db.getAchievement("stepsPerDayTierOne").completed);
    }

    @Test
    public void aSecondUserOfTheDeviceGetsTheAchievementWithItsPredicates() {
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 100 steps", predicates("Amount", "100"), false, "", false, 0, "First Steps", 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user2").apply();
        // Clearing the held database makes getDatabase open it again, now for user2.
        AppStorage.database = null;
        db = AppStorage.getDatabase(context);

        // The same id is added again under user2. The check that it has exactly one predicate
        // shows user1's row neither doubles nor drops them.
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 100 steps", predicates("Amount", "100"), false, "", false, 0, "First Steps", 0));

        assertEquals(1, db.getAchievement("cumulativeDistance").predicates.size());
        // user2 starts from zero steps, so again 60 unlocks nothing and 120 does.
        assertNull(WalkProgress.recordDistance(context, 60, db));
        assertEquals("cumulativeDistance", WalkProgress.recordDistance(context, 60, db).get(0).id);
    }
}

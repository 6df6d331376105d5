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
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        db = AppStorage.getDatabase(context);
    }

    static ArrayList<AchievementPredicate> predicates(String name, String amount) {
        return new ArrayList<>(Arrays.asList(new AchievementPredicate(name, ">=", amount, null, "user1")));
    }

    @Test
    public void stepsUnlockTheDistanceAchievementButNotTheHeroicOneWithoutSubscription() {
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 100 steps", predicates("Amount", "100"), false, "", false, 0, "First Steps", 0));
        db.addAchievement(new Achievement("heroicCumulativeDistance", "Walk 100 heroic steps", predicates("Amount", "100"), true, "", false, 0, "Hero's Road", 0));

        assertNull(WalkProgress.recordDistance(context, 60, db));
        assertFalse(db.getAchievement("cumulativeDistance").completed);

        long before = System.currentTimeMillis() / 1000;
        ArrayList<Achievement> unlocked = WalkProgress.recordDistance(context, 60, db);
        long after = System.currentTimeMillis() / 1000;

        assertEquals(1, unlocked.size());
        assertEquals("cumulativeDistance", unlocked.get(0).id);
        Achievement stored = db.getAchievement("cumulativeDistance");
        assertTrue(stored.completed);
        assertTrue(stored.dateEarned >= before && stored.dateEarned <= after);
        assertEquals(1, db.getCompletedAchievementDates().size());
        Achievement heroic = db.getAchievement("heroicCumulativeDistance");
        assertFalse(heroic.completed);
        assertEquals(0, heroic.dateEarned);
    }

    @Test
    public void sharesClimbTheShareLevelsCarryingTheCount() {
        db.addAchievement(new Achievement("shareAmount", "Share 2 times", predicates("Amount", "2"), false, "", false, 0, "Herald", 0));
        db.addAchievement(new Achievement("shareAmount2", "Share 3 times", predicates("3", "Amount"), false, "", false, 0, "Town Crier", 0));

        Achievement first = AchievementManager.resolveAchievement(db, null, "shareAmount");
        assertNull(AchievementManager.incrementProgress(context, first, null));
        assertEquals("shareAmount", AchievementManager.incrementProgress(context, AchievementManager.resolveAchievement(db, null, "shareAmount"), null).id);

        assertTrue(db.getAchievement("shareAmount").completed);
        Achievement next = AchievementManager.resolveAchievement(db, null, "shareAmount");
        assertEquals("shareAmount2", next.id);
        assertEquals(2, next.progress);
        assertEquals("Share 3 times", next.description);

        assertEquals("shareAmount2", AchievementManager.incrementProgress(context, next, null).id);
        assertTrue(db.getAchievement("shareAmount2").completed);
        assertNull(AchievementManager.resolveAchievement(db, null, "shareAmount"));
    }
}

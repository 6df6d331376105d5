/*
 * Robolectric tests start backend jobs through AppStorage, WalkProgress and AchievementManager
 * against the backend that BackendRule provides, then check what the app stored in its database,
 * preferences and files. Jobs run on AsyncTask threads and real downloads, so await() drains the
 * main looper until a condition holds, and settle() waits after each test for the task pool to go
 * quiet. newDevice() wipes the database and preferences to act as a second install of the same
 * user, which lets the sync tests check that data kept by the server comes back. setUp counts
 * finished syncs through SyncTask.SyncEvents.onSyncDone for tests that must wait on syncs they do
 * not start themselves.
 */
package network.tasks;

import com.alnedor.walktoandroid.FreshProcess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.RemoteConfigManager;
import app.walks.Stage;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.WalkProgress;
import app.walks.Waypoint;
import com.fasterxml.jackson.databind.ObjectMapper;
import backend.standin.BackendRule;

/**
 * The backend jobs as the app's storage layer starts them, each answered by the backend stand-in
 * and stored as the app parses it, for the stand-in user signed in as its sign-in activity does.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /**
     * Walk IDs as the served catalogue lists them; the catalogue test expects TOWER to be a paid
     * walk and ROBIN_HOOD a free one.
     */
    static final String TOWER = "-LoudYQjwjM0EiGOEMOO";
    static final String ROBIN_HOOD = "-LoudvdgM7yyjnpH8vv3";
    /**
     * The uid every test signs in as; the server keeps synced data per uid, so a second device in
     * the same test sees the first one's data.
     */
    static final String USER = "standin-user";

    @Rule
    public BackendRule backend = new BackendRule();

    Context context;
    WalkDatabaseHelper db;
    /**
     * Counts every finished sync, including those a job starts in passing; JUnit builds a new test
     * object per test, so the count starts at zero each time.
     */
    AtomicInteger syncsDone = new AtomicInteger();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        // Hooked before any job starts so no finished sync goes uncounted.
        SyncTask.SyncEvents.onSyncDone = syncsDone::incrementAndGet;
        FirebaseAuth.getInstance().signInStandInUser(USER, "Stand-in Walker", "walker@example.com");
        db = AppStorage.getDatabase(context);
    }

    /** Lets the tasks a job started in passing (a sync after the achievements, ...) end before the server stops. */
    @After
    public void settle() throws InterruptedException {
        // AsyncTask's shared pool, read as a ThreadPoolExecutor for its active count and queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Ten quiet checks in a row (about 200 ms) are needed because a task that ends can queue
        // another from the main looper; after 500 rounds (about 10 s) it gives up without failing.
        for (int i = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds (tasks and downloads run on real threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s, before failing; the looper is drained before
        // each check so results posted to the main thread are delivered first.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    void fetchCatalogue() throws InterruptedException {
        // Done only once all three catalogue walks are stored, which ties this helper to a
        // catalogue of exactly three walks.
        WalkProgress.fetchWalks(context, RemoteConfigManager.createWalkListener(context, db, null), true, null);
        await(() -> db.getWalks().size() == 3);
    }

    /** A walk's free first chapter, fetched as MainActivity does. */
    void fetchFreeFirstChapter(String walkId) throws InterruptedException {
        AtomicInteger found = new AtomicInteger();
        ProgressBar progressBar = new ProgressBar(context);
        // Done only when the found callback ran once and the progress bar was hidden, both of
        // which the fetch does when it ends.
        WalkProgress.fetchChapterDataFromServer(context, walkId, progressBar, db, found::incrementAndGet, null, null);
        await(() -> found.get() == 1 && progressBar.getVisibility() == View.GONE);
    }

    /** Another device of the same user, with the catalogue and the walk's free chapter. */
    void newDevice(String walkId) throws InterruptedException {
        // Tasks of the first device finish first so none writes into the new database.
        settle();
        // The cached database handle and running-task list are dropped and the walks database
        // deleted, so getDatabase builds an empty one; commit() writes the cleared preferences
        // before the catalogue is fetched again.
        AppStorage.database = null;
        context.deleteDatabase("walks");
        prefs().edit().clear().commit();
        AppStorage.runningTasks = null;
        db = AppStorage.getDatabase(context);
        fetchCatalogue();
        fetchFreeFirstChapter(walkId);
    }

    void sync() throws InterruptedException {
        AtomicInteger synced = new AtomicInteger();
        // The callback runs once when the sync is done, so sync() returns only after the reply has
        // been handled.
        AppStorage.refreshSubscriptionAndSync(context, synced::incrementAndGet, null);
        await(() -> synced.get() == 1);
    }

    @Test
    public void walkCatalogueIsStoredInTheWalksTableAndCached() throws Exception {
        fetchCatalogue();

        Walk tower = db.getWalk(TOWER);
        assertEquals("The Tower Princess", tower.name);
        assertEquals(3, tower.chapterCount);
        assertFalse(tower.isFree);
        assertTrue(db.getWalk(ROBIN_HOOD).isFree);
        // The test expects chapters 1 and 2 listed as having audio for the free walk, and the
        // cached catalogue holding the name of the third walk.
        assertEquals(Arrays.asList(1, 2), WalkProgress.loadWalksChaptersWithAudio(context).get(ROBIN_HOOD));
        assertTrue(AppStorage.getWalksCache(context).contains("The Long Road East"));
    }

    @Test
    public void freeFirstChapterIsImportedWithItsImagesAndAudioDownloaded() throws Exception {
        fetchCatalogue();
        fetchFreeFirstChapter(TOWER);

        ArrayList<Waypoint> waypoints = db.getWaypoints(1, TOWER);
        assertEquals(2, waypoints.size());
        Waypoint first = db.getWaypoint(1, TOWER, 1);
        assertEquals("A Letter Falls", first.title);
        assertEquals(500, first.steps);
        assertEquals("tp_1.png", first.iconName);
        assertEquals(Arrays.asList("tp_1.wav"), first.audioNames);
        assertNotNull(db.getChapter(1, TOWER));
        // The files the server serves from its data folder, compared byte for byte with what was
        // downloaded.
        File served = new File("stubs/backend/standin/data/storage/Walks/" + TOWER);
        File image = new File(context.getFilesDir(), TOWER + "/tp_1.png");
        File audio = new File(context.getFilesDir(), TOWER + "/tp_1.wav");
        // Images and audio may land after the chapter is stored, so they are awaited apart from
        // fetchFreeFirstChapter.
        await(() -> image.exists() && audio.exists());
        assertArrayEquals(Files.readAllBytes(new File(served, "tp_1.png").toPath()), Files.readAllBytes(image.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "tp_1.wav").toPath()), Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void progressDistanceAndAchievementsKeptByTheServerComeBackOnTheNextSync() throws Exception {
        // One device: the free chapter walked to its end, 1234 steps and an achievement earned,
        // then synced.
        fetchCatalogue();
        fetchFreeFirstChapter(TOWER);
        for (Waypoint waypoint : db.getWaypoints(1, TOWER)) {
            waypoint.completed = true;
            db.updateWaypoint(waypoint);
        }
        Stage chapter = db.getChapter(1, TOWER);
        chapter.completed = true;
        db.updateChapter(chapter);
        WalkProgress.setTotalDistanceTravelled(context, 1234);
        // Stored as completed with an earned time, so the sync sends it and the other device gets
        // that time back.
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 1,000 steps.", new ArrayList<>(), false, "", true, 0, "First Steps", 1700000000L));
        sync();
        // The first sync of this uid is answered as a new user; after newDevice the same uid comes
        // back as not new.
        assertEquals("true", prefs().getString("newUser", ""));

        newDevice(TOWER);
        sync();

        assertEquals("false", prefs().getString("newUser", ""));
        assertEquals(1234, WalkProgress.getTotalDistanceTravelled(context));
        // The test expects AGCount stored as 0, the free-chapter count of a user who holds none.
        assertEquals(0, prefs().getInt("AGCount", -1));
        assertTrue(db.getWaypoint(1, TOWER, 1).completed);
        assertTrue(db.getWaypoint(1, TOWER, 2).completed);
        assertTrue(db.getChapter(1, TOWER).completed);
        // Only chapter 1 of a three-chapter walk was finished, so the walk itself stays
        // unfinished.
        assertFalse(db.getWalk(TOWER).finished);
        // No achievements here yet: the sync fetches them and then marks the synced one earned.
        await(() -> db.getAchievement("cumulativeDistance") != null && db.getAchievement("cumulativeDistance").completed);
        assertEquals(1700000000L, db.getAchievement("cumulativeDistance").dateEarned);
        // finishedWalks is present after the fetch but stays unearned.
        assertFalse(db.getAchievement("finishedWalks").completed);
    }

    @Test
    public void stepsOnAnUnfinishedWaypointOfAFreeWalkComeBackOnTheNextSync() throws Exception {
        fetchCatalogue();
        fetchFreeFirstChapter(ROBIN_HOOD);
        sync();
        // With no achievements stored the sync fetches them, and that syncs once more; each sync
        // ends by keeping what the server confirmed, which later syncs compare against.
        await(() -> syncsDone.get() == 2);
        settle();
        // Checked non-empty so the change below is made against a stored baseline.
        assertFalse(WalkProgress.getProgressionList(context).isEmpty());
        Waypoint waypoint = db.getWaypoint(1, ROBIN_HOOD, 1);
        // 300 steps on a waypoint that is not finished are the only change since that baseline, so
        // the next sync sends just this waypoint's progress.
        waypoint.distance = 300;
        db.updateWaypoint(waypoint);
        sync();

        newDevice(ROBIN_HOOD);
        sync();

        // The 300 steps return exactly on the new device and the waypoint stays unfinished, since
        // no completion was ever sent.
        assertEquals(300, db.getWaypoint(1, ROBIN_HOOD, 1).distance, 0);
        assertFalse(db.getWaypoint(1, ROBIN_HOOD, 1).completed);
    }

    @Test
    public void achievementsCatalogueIsStoredWithItsPredicatesAndTime() throws Exception {
        AtomicInteger done = new AtomicInteger();
        AchievementManager.syncAchievements(context, done::incrementAndGet, db, true, null);
        await(() -> done.get() == 1);

        // The test expects all 23 served achievements, their predicates and heroic flags, and the
        // server's last-updated time kept.
        assertEquals(23, db.getAchievements().size());
        Achievement steady = db.getAchievement("stepsPerDayTierOne");
        assertEquals("Steady", steady.title);
        assertEquals(2, steady.predicates.size());
        assertTrue(db.getAchievement("heroicCumulativeDistance").heroic);
        assertEquals(1765000000L, AppStorage.getAchievementsLastUpdated(context));
    }

    @Test
    public void aWaypointFinishedHereIsKeptAsFinishedContentOnceHoweverOftenItSyncs() throws Exception {
        fetchCatalogue();
        fetchFreeFirstChapter(TOWER);
        // Waypoint 1 finished here is synced three times in all, counting the extra sync the
        // achievement fetch adds; finishedWaypoints must still hold it just once.
        Waypoint first = db.getWaypoint(1, TOWER, 1);
        first.completed = true;
        db.updateWaypoint(first);

        sync();
        // With no achievements stored the sync fetches them, and that syncs once more.
        await(() -> syncsDone.get() == 2);
        settle();
        sync();

        ArrayList<HashMap<String, String>> finished = (ArrayList<HashMap<String, String>>) AppStorage.loadFinishedContent(context).get("finishedWaypoints");
        assertEquals(1, finished.size());
        assertEquals("1", finished.get(0).get("waypointNumber"));
    }

    @Test
    public void progressOnChapterElevenWaypointTwoIsSentApartFromChapterOneWaypointTwelve() throws Exception {
        // Chapter 11 waypoint 2 and chapter 1 waypoint 12 both run together to 112, so they sit
        // side by side to show that only the changed one is sent, under its own chapter and
        // waypoint numbers.
        db.addWalk(new Walk("w1", "The Long Walk", 11, "source", "description", false, false, true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        db.addChapter(new Stage(11, true, "w1", false, true, 0));
        // The Ford already has 500 steps when the baseline is saved, so it counts as synced and is
        // left out.
        db.addWaypoint(new Waypoint(12, "The Ford", "", 500, 1000, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        db.addWaypoint(new Waypoint(2, "The Keep", "", 0, 1000, "", 11, "w1", false, 0, 0, new ArrayList<String>()));
        // What the last sync confirmed, as a sync keeps it.
        WalkProgress.saveProgression(context, db);
        // Only the Keep changes after the baseline, from 0 to 300 steps.
        Waypoint keep = db.getWaypoint(11, "w1", 2);
        keep.distance = 300;
        db.updateWaypoint(keep);

        ObjectMapper mapper = new ObjectMapper();
        // The unsynced progress is a JSON list of JSON strings, each parsed again to a map;
        // Jackson reads the whole chapter and waypoint numbers as Integer and the progress, sent
        // with a fraction, as the Double 300.0.
        ArrayList<String> unsynced = mapper.readValue(WalkProgress.buildUnsyncedProgressJson(context), ArrayList.class);
        assertEquals(1, unsynced.size());
        HashMap<String, Object> sent = mapper.readValue(unsynced.get(0), HashMap.class);
        assertEquals(11, sent.get("chapterNumber"));
        assertEquals(2, sent.get("waypointNumber"));
        assertEquals(300.0, sent.get("progress"));
    }

    @Test
    public void achievementsSyncedOverADayAgoAreFetchedAndThoseSyncedSinceReplayed() throws Exception {
        // Seconds, the unit the stored last-updated time is checked in.
        long now = System.currentTimeMillis() / 1000;
        // A cache holding one achievement, kept, with its own lastUpdated one hour ago.
        String cached = "{\"kept\": {\"achievementID\": \"kept\", \"achievementTitle\": \"Kept\", \"achievementDescription\": \"From the last sync.\", \"achievementPredicates\": []}, \"lastUpdated\": " + (now - 3600) + ".0}";
        AtomicInteger done = new AtomicInteger();

        AppStorage.setAchievementsCache(context, cached);
        // Last updated two days ago, older than a day, so the test expects a fresh fetch of all
        // 23, the cached kept entry not stored and the server's time saved.
        AppStorage.setAchievementsLastUpdated(context, now - 2 * 86400);
        AchievementManager.syncAchievements(context, done::incrementAndGet, db, false, null);
        await(() -> done.get() == 1);
        assertEquals(23, db.getAchievements().size());
        assertNull(db.getAchievement("kept"));
        assertEquals(1765000000L, AppStorage.getAchievementsLastUpdated(context));
        // Lets the first run's follow-up tasks end before the cache is set again.
        settle();

        AppStorage.setAchievementsCache(context, cached);
        // Last updated an hour ago, within a day, so the test expects the cache replayed into the
        // database and the stored time left at now - 3600.
        AppStorage.setAchievementsLastUpdated(context, now - 3600);
        AchievementManager.syncAchievements(context, done::incrementAndGet, db, false, null);
        await(() -> done.get() == 2);
        assertEquals("Kept", db.getAchievement("kept").title);
        assertEquals(now - 3600, AppStorage.getAchievementsLastUpdated(context));
    }
}

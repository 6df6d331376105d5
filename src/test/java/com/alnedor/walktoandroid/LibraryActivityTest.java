/*
 * Drives LibraryActivity through its catalogue listing, chapter downloads, free-chapter
 * redemption, purchases, refresh limits and offline seeding, with the BackendRule server
 * answering. The static helpers waitFor, waitForDialog and press step the main looper's clock and
 * also sleep in real time, so that both posted work and replies from background threads are
 * processed. Each test prepares the database or server first, then opens the screen with open(),
 * which waits until rows are laid out and cellsByWalkId can be read. tearDown finishes the opened
 * screen, so delayed dialogs do not reappear in the next test.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.walks.AppStorage;
import app.walks.SubscriptionManager;
import app.walks.RobinHoodSeeder;
import app.walks.Stage;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;
import backend.standin.BackendRule;
import network.tasks.FetchWalksTask;
import network.tasks.NetworkState;
import network.tasks.SyncTask;

/**
 * The library screen against the backend stand-in, signed in as the stand-in user. Billing has no
 * Play Store here, so purchases are handed to the screen's PurchasesUpdatedListener by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Walk IDs that key cellsByWalkId, database rows and image folders. They must match the IDs in
     * the catalogue the server returns.
     */
    static final String ROBIN_HOOD = "-LoudvdgM7yyjnpH8vv3", PRINCESS = "-LoudYQjwjM0EiGOEMOO", LONG_ROAD = "-LoudbJD4zwZAcIRusQB";

    @Rule
    public BackendRule backend = new BackendRule();

    Context context;
    WalkDatabaseHelper db;
    /**
     * The screen built by open(), kept so tearDown can finish it. Screens built any other way are
     * not recorded here.
     */
    LibraryActivity opened;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand-in", "standin@example.com");
        // Taken after FreshProcess.reset has nulled the cached database, so this is a new helper
        // bound to this test's application.
        db = AppStorage.getDatabase(context);
    }

    @After
    public void tearDown() {
        // Hooks the screen installs and leaves behind.
        FetchWalksTask.overrideCallback = null;
        SyncTask.syncCompleteCallback = null;
        // A closed "Chapter acquired" dialog would come back 5 s later, in the next test.
        if (opened != null) {
            opened.finish();
        }
    }

    /** Runs the main looper, stepMillis of its clock at a time, until the condition holds. */
    static void waitFor(int stepMillis, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds. Each advances the looper clock by stepMillis and sleeps 30 ms so
        // network threads can reply. With the default 10 ms step that covers 4 s of looper time
        // and about 12 s of wall time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(30);
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The condition is checked once more after the loop, so it passes if it became true in the
        // last round. On failure the message gives the latest dialog's title.
        assertTrue("timed out; last dialog: " + (latest == null ? null : shadowOf(latest).getTitle()), condition.getAsBoolean());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(10, condition);
    }

    static AlertDialog waitForDialog(String title) throws InterruptedException {
        // The latest dialog must be showing with exactly this title. A closed dialog with the same
        // title does not count, which matters after press closes it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted before the test's next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    LibraryActivity open() throws InterruptedException {
        // Assigned to both the field, for tearDown, and an effectively final local, for the lambda
        // below.
        LibraryActivity activity = opened = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Waits for adapter rows and for laid-out child views. cellsByWalkId is read straight
        // after this and, judging by these tests, is only filled once cells are built.
        waitFor(() -> activity.walksListView.getAdapter() != null && activity.walksListView.getAdapter().getCount() > 0
                && activity.walksListView.getChildCount() > 0);
        return activity;
    }

    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item is cast to Walk, including the "epic" section header, which appears in
            // these lists under the name "epic".
            names.add(((Walk) adapter.getItem(i)).name);
        }
        return names;
    }

    /** The Tower Princess with its first chapter stored, as after a download. */
    void storePrincessFirstChapter() {
        // Stores the walk with 3 chapters, chapter 1 and one waypoint of it. The row then offers
        // chapter 2.
        db.addWalk(new Walk(PRINCESS, "The Tower Princess", 3, "An old fairy tale", "A princess in a tower.", false));
        db.addChapter(new Stage(1, false, PRINCESS, false, true, 0));
        db.addWaypoint(new Waypoint(1, "A Letter Falls", "A letter drifts down.", 0, 500, "tp_1.png", 1, PRINCESS, false, 0, 0, new ArrayList<String>()));
    }

    @Test
    public void listsTheCatalogueWithWalksHoldingAFirstChapterFirstAndEpicWalksUnderTheirHeader() throws Exception {
        // Only the first chapter's text is stored (the walk rows come from the catalogue).
        db.addWaypoint(new Waypoint(1, "A Letter Falls", "A letter drifts down.", 0, 500, "tp_1.png", 1, PRINCESS, false, 0, 0, new ArrayList<String>()));
        LibraryActivity activity = open();

        // The walk with a stored chapter-1 waypoint (the Princess) comes first, then the others,
        // then the "epic" header followed by the walks shown under it.
        assertEquals(Arrays.asList("The Tower Princess", "Robin Hood", "epic", "The Long Road East"), names(activity.walksListView.getAdapter()));
        LibraryActivity.WalkListAdapter.WalkCellViews robinHood = activity.cellsByWalkId.get(ROBIN_HOOD);
        assertEquals("Audio by Morgan Hale,\nWritten by Jamie Reed", robinHood.creditsView.getText().toString());
        // Robin Hood has nothing stored here, so it offers no start button.
        assertEquals(View.GONE, robinHood.startWalkButton.getVisibility());
    }

    @Test
    public void downloadsTheFreeFirstChapterWithItsImagesThenOpensItWithResult7383() throws Exception {
        LibraryActivity activity = open();
        LibraryActivity.WalkListAdapter.WalkCellViews princess = activity.cellsByWalkId.get(PRINCESS);

        // A tap on a walk with no stored chapters downloads its free chapter 1. The database then
        // holds 2 waypoints for it.
        princess.buttonLayout.performClick();
        AlertDialog acquired = waitForDialog("Chapter acquired");
        assertEquals("The Tower Princess chapter 1 added to your walks.", message(acquired));
        assertEquals(2, db.getWaypoints(1, PRINCESS).size());
        File image = new File(context.getFilesDir(), PRINCESS + "/tp_1.png");
        // Images are saved after the dialog appears, and the start button is checked only once the
        // image exists.
        waitFor(image::exists);
        assertEquals(View.VISIBLE, princess.startWalkButton.getVisibility());

        press(acquired, AlertDialog.BUTTON_NEGATIVE);
        princess.startWalkButton.performClick();
        waitFor(activity::isFinishing);
        // Finishing with result 7383 and recording the walk as the last one is what the start
        // button does.
        assertEquals(7383, shadowOf(activity).getResultCode());
        assertEquals(PRINCESS, AppStorage.getLastWalk(context));
    }

    @Test
    public void redeemsAFreeChapterWhileTheUserHoldsOneAndOffersAPurchaseAtZero() throws Exception {
        backend.server().setFreeChapters("standin-user", 1);
        // The user's data (with the free-chapter count) is synced as at the app's start.
        AppStorage.refreshSubscriptionAndSync(context, null, null);
        // The free-chapter count reaches the screen through the "AGCount" preference. The screen
        // is opened only after the sync has stored 1 there.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getInt("AGCount", 0) == 1);
        storePrincessFirstChapter();
        LibraryActivity activity = open();
        LibraryActivity.WalkListAdapter.WalkCellViews princess = activity.cellsByWalkId.get(PRINCESS);
        assertEquals(View.VISIBLE, princess.freeChapterView.getVisibility());

        princess.buttonLayout.performClick();
        AlertDialog redeem = waitForDialog("Redeem free chapter");
        // Chapter 2 is offered because storePrincessFirstChapter already stored chapter 1.
        assertEquals("Are you sure you want to spend your free chapter on chapter 2 of The Tower Princess?", message(redeem));
        press(redeem, AlertDialog.BUTTON_POSITIVE);
        AlertDialog acquired = waitForDialog("Chapter acquired");
        assertEquals("The Tower Princess chapter 2 added to your walks using your subscription's free chapter.", message(acquired));
        assertEquals(2, db.getWaypoints(2, PRINCESS).size());
        // Redeeming also lowers the server's count from 1 to 0.
        assertEquals(0, backend.server().getFreeChapters("standin-user"));

        // The count is now 0: the row offers chapter 3 for purchase, and a tap asks to buy it.
        press(acquired, AlertDialog.BUTTON_NEGATIVE);
        // The row counts as rebuilt once cellsByWalkId holds a different WalkCellViews object for
        // the walk and cells are laid out again.
        waitFor(() -> activity.cellsByWalkId.get(PRINCESS) != princess && activity.walksListView.getChildCount() > 0);
        LibraryActivity.WalkListAdapter.WalkCellViews rebuilt = activity.cellsByWalkId.get(PRINCESS);
        // Chapter 3 of the walk's 3 chapters, now that 1 and 2 are stored.
        assertEquals("Purchase\n Chapter\n3 of 3", rebuilt.downloadView.getText().toString());
        assertEquals(View.GONE, rebuilt.freeChapterView.getVisibility());
        rebuilt.buttonLayout.performClick();
        AlertDialog confirm = waitForDialog("Confirm purchase");
        // Without billing there is no price, so the text ends in "for ?".
        assertEquals("Are you sure you want to buy chapter 3 of The Tower Princess for ?", message(confirm));
        assertEquals("Subscribe", confirm.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Play billing can't be reached here.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitForDialog("Connection failed");
        // The failed connection leaves chapter 3 unstored.
        assertEquals(0, db.getWaypoints(3, PRINCESS).size());
    }

    @Test
    public void downloadsEveryChapterOfAnEpicWalkForFree() throws Exception {
        // Sets one free chapter, which the last assertion shows is never spent on an epic walk.
        backend.server().setFreeChapters("standin-user", 1);
        // The final true places the walk under the "epic" header in the listed names.
        db.addWalk(new Walk(LONG_ROAD, "The Long Road East", 3, "A traveller's tale", "A long journey.", true));
        LibraryActivity activity = open();
        assertEquals(Arrays.asList("epic", "The Long Road East"), names(activity.walksListView.getAdapter()));
        LibraryActivity.WalkListAdapter.WalkCellViews road = activity.cellsByWalkId.get(LONG_ROAD);

        road.buttonLayout.performClick();
        press(waitForDialog("Chapter acquired"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, db.getWaypoints(1, LONG_ROAD).size());
        // The row takes one tap a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        road.buttonLayout.performClick();
        AlertDialog acquired = waitForDialog("Chapter acquired");
        assertEquals("The Long Road East chapter 2 added to your walks.", message(acquired));
        // The progress bar is hidden again once the download finishes.
        assertEquals(View.GONE, activity.slowProgressBar.getVisibility());
        assertEquals(2, db.getWaypoints(2, LONG_ROAD).size());
        // No free chapter was spent on it.
        assertEquals(1, backend.server().getFreeChapters("standin-user"));

        // Closed within 5 s, the dialog comes back once.
        press(acquired, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(acquired.isShowing());
        // waitFor advances the looper clock until the re-show fires.
        waitFor(acquired::isShowing);
        press(acquired, AlertDialog.BUTTON_NEGATIVE);
        // After the second close, the real-time wait and idle must not bring the dialog back a
        // second time.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(acquired.isShowing());
    }

    @Test
    public void purchasesHandedInAreValidatedByTheBackendAsUnpaid() throws Exception {
        storePrincessFirstChapter();
        LibraryActivity activity = open();
        // Response code 0 is the Play Billing OK code, so the screen goes on to handle the
        // purchases.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();

        // The account and profile fields hold sha256Hex of the uid and of the walk ID, built with
        // the app's own helper so they match what the screen computes.
        Purchase chapter = new Purchase("{\"productId\":\"buy_chapter\",\"purchaseToken\":\"chapter-token\",\"purchaseState\":0,"
                + "\"obfuscatedAccountId\":\"" + AppStorage.sha256Hex("standin-user") + "\",\"obfuscatedProfileId\":\"" + AppStorage.sha256Hex(PRINCESS) + "\"}", "");
        activity.onPurchasesUpdated(ok, Arrays.asList(chapter));
        // The server does not accept the token as paid, so no chapter 2 is stored and the progress
        // bar goes away.
        AlertDialog failed = waitForDialog("Failed to download chapter");
        assertEquals(0, db.getWaypoints(2, PRINCESS).size());
        assertEquals(View.GONE, activity.slowProgressBar.getVisibility());

        press(failed, AlertDialog.BUTTON_NEGATIVE);
        Purchase freeChapters = new Purchase("{\"productId\":\"ag_one\",\"purchaseToken\":\"ag-token\",\"purchaseState\":0}", "");
        activity.onPurchasesUpdated(ok, Arrays.asList(freeChapters));
        waitForDialog("Purchase failed");
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("AGCount", 0));
        // A rejected free-chapter purchase keeps the count at 0, and its token stays among the
        // unvalidated purchases.
        assertTrue(db.getUnvalidatedPurchases().containsKey("ag-token"));

        Purchase subscription = new Purchase("{\"productId\":\"tier_one_subscription\",\"purchaseToken\":\"sub-token\",\"purchaseState\":0}", "");
        activity.onPurchasesUpdated(ok, Arrays.asList(subscription));
        assertEquals("Please check your internet connection and try again later.", message(waitForDialog("Subscription failed")));
        assertFalse(AppStorage.hasSubscription(context));
        // A failed subscription leaves the app unsubscribed with expiry time 0.
        assertEquals(0L, SubscriptionManager.getSubscriptionInfo(context).get("subExpiryTime"));
    }

    @Test
    public void aBoughtChaptersSuccessDialogClosedBeforeItsFirstCheckIsShownAgain() throws Exception {
        storePrincessFirstChapter();
        LibraryActivity activity = open();
        // As the backend's validation of a paid chapter reports it.
        activity.onChapterDownloaded(PRINCESS, db.getWalk(PRINCESS), 1, null, "chapter-token");
        AlertDialog success = waitForDialog("Download successful");
        press(success, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(success.isShowing());
        // Waits until the closed dialog is showing and attached to a window again.
        waitFor(() -> success.isShowing() && success.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void refreshesTheWalksOnceADay() throws Exception {
        LibraryActivity activity = open();
        // The first fetch holds its task slot for a second.
        waitFor(() -> !AppStorage.runningTasks.contains(FetchWalksTask.class.getName()));

        activity.optionsButton.performClick();
        activity.refreshButton.performClick();
        press(waitForDialog("Force refresh?"), AlertDialog.BUTTON_POSITIVE);
        // One recorded getAchievementsCount call and a hidden progress bar mark the first forced
        // refresh as done.
        waitFor(() -> AppStorage.countRecentCalls("getAchievementsCount", context) == 1
                && activity.slowProgressBar.getVisibility() == View.GONE);

        activity.refreshButton.performClick();
        press(waitForDialog("Force refresh?"), AlertDialog.BUTTON_POSITIVE);
        // A second forced refresh within 24 hours gets the limit dialog.
        assertEquals("You can only refresh once every 24 hours.", message(waitForDialog("Refresh limit reached")));
    }

    @Test
    public void seedsTheBundledFirstWalkWhenTheBackendIsDown() throws Exception {
        // The server stops before the screen is built, so the screen's first reachability check
        // already fails.
        backend.server().stop();
        // Built without open(), since open waits for laid-out children and would record the screen
        // for tearDown.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Two checks, 2 s apart, find the server unreachable.
        waitFor(200, () -> RobinHoodSeeder.hasFirstChapter(context, ROBIN_HOOD, 1) && activity.walksListView.getAdapter().getCount() > 0);

        assertEquals(Arrays.asList("Robin Hood"), names(activity.walksListView.getAdapter()));
        assertEquals(2, db.getWaypoints(1, ROBIN_HOOD).size());
        assertEquals(ROBIN_HOOD + ":4%Robin Hood", RobinHoodSeeder.getNativeFirstChapterStatus(context));
        // The failed checks leave NetworkState.reachable false.
        assertFalse(NetworkState.reachable);
    }
}

/*
 * Lists the walks stored in the local database, lets the user start, claim or buy chapters, and
 * drives Google Play purchases of chapters and a subscription. setupLayout builds the whole screen
 * in code and is re-run through refreshWalks whenever the list has to change, while loadWalks
 * reads and orders the walks that WalkListAdapter turns into rows. Walk data arrives through
 * walksListener, which writes each fetched walk into the database before the list is reloaded.
 * connectBilling routes purchase updates to onPurchasesUpdated, which hands chapter purchases to
 * startChapterPurchase and subscriptions to SubscriptionManager, and the WalkCallbacks overrides
 * then show the outcome. These callbacks share scrollPosition, the loading overlay and the
 * awaitingPurchase and subscribing flags, and onCreate installs static hooks on FetchWalksTask and
 * SyncTask that onDestroy clears.
 */
package com.alnedor.walktoandroid;

import androidx.preference.PreferenceManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.android.billingclient.api.PurchasesUpdatedListener;

import network.tasks.ChapterSyncTask;
import network.tasks.FetchWalksTask;
import network.tasks.NetworkState;
import network.tasks.SendFeedbackTask;
import network.tasks.SyncTask;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.AuthTokenHelper;
import app.walks.RemoteConfigManager;
import app.walks.RobinHoodSeeder;
import app.walks.StatsReporter;
import app.walks.SubscriptionManager;
import app.walks.ViewAnimations;
import app.walks.Walk;
import app.walks.WalkCallbacks;
import app.walks.WalkClickListener;
import app.walks.WalkDatabaseHelper;
import app.walks.WalkProgress;
import app.walks.Waypoint;

/**
 * Implementing PurchasesUpdatedListener lets connectBilling register this instance with
 * setListener(this), so every purchase result lands in onPurchasesUpdated. The same instance is
 * passed as the listener argument to SubscriptionManager and WalkProgress calls, and the
 * WalkCallbacks overrides below are where those callers can report back.
 */
public class LibraryActivity extends AbstractAppActivity implements PurchasesUpdatedListener, WalkCallbacks {
    /**
     * Backing list for the walk rows. loadWalks replaces this reference with a fresh database read
     * and may insert a header Walk named "epic". getView reads this field rather than the
     * adapter's own list, so both must be the same object for positions to line up; every adapter
     * here is built right after the field is set.
     */
    ArrayList<Walk> walks = new ArrayList<>();

    /**
     * Replaced on every setupLayout and on each loadWalks that finds complete data; nothing keeps
     * the previous adapter.
     */
    WalkListAdapter walkAdapter;

    /**
     * Pixel sizes of the display, read at the top of setupLayout; most sizes in setupLayout and
     * setupSubscribePopup are fractions of these.
     */
    int screenHeight, screenWidth;

    RelativeLayout rootView;

    ImageView backgroundImage;
    RelativeLayout topBar;
    AppCompatTextView titleLabel;
    Button optionsButton;
    /**
     * Dropdown holding the help and refresh buttons, created anew by each setupLayout and added to
     * rootView hidden; showOptionsMenu and closeOptionsMenu slide it in and out.
     */
    RelativeLayout optionsMenu;
    Button helpButton, refreshButton;

    // The list shown and a wrapper view
    ListView walksListView;
    RelativeLayout walksListViewWrapper;
    /**
     * True when the display is at least as wide as it is tall; set by setupLayout and read by
     * getView and setupSubscribePopup, so both rely on setupLayout having run first.
     */
    boolean landscape;

    /**
     * Holds DisplayMetrics.scaledDensity, which includes the user's font scale, and turns
     * density-independent values into pixels across the layout code. Example: 5 * density with
     * density 3 gives 15 px.
     */
    float density;

    // Used to show the "read more" popup
    RelativeLayout readMorePopupLayout;
    ScrollView readMoreScroll;
    RelativeLayout readMoreContent;
    AppCompatTextView readMoreText, readMoreTitle;

    AppCompatButton tutorialButton;
    AppCompatButton feedbackButton;
    // Subscribe popup stuff
    RelativeLayout subscribePopupLayout;
    /**
     * A LinearLayout acting as the subscribe button; it stays disabled at half alpha until
     * updatePriceLabel finds a price.
     */
    LinearLayout payButton;
    AppCompatTextView priceLabel;
    ProgressBar subscribeProgress;

    // Some anims
    boolean menuOpen, menuAnimating, menuClosing;

    /**
     * Scroll offset shared by many callbacks: each captures walksListView.getScrollY() before a
     * rebuild and writes it back afterwards. Because it is a single field, two rebuilds started
     * close together share one saved value.
     */
    int scrollPosition;

    /**
     * Handles each FetchWalksTask result. onCreate also stores it in the static
     * FetchWalksTask.overrideCallback, and the same object is passed explicitly to every
     * WalkProgress.fetchWalks call here.
     */
    FetchWalksTask.Callback walksListener;

    /**
     * Posts setupLayout to the main thread, so running it from any thread rebuilds the whole
     * screen, including a new adapter, after run() has returned.
     */
    Runnable refreshWalks;
    /**
     * Kept so onDestroy can tell whether SyncTask.syncCompleteCallback still points to this
     * instance's runnable.
     */
    Runnable syncRefresh;

    /**
     * Replaced each time connectBilling runs; the pay button and every validation or unlock call
     * use whichever client is current at that moment.
     */
    BillingClient billingClient;
    WalkClickListener walkClickListener;
    /**
     * Filled by getView, one entry per walk id; a row built later for the same walk replaces the
     * earlier entry, so the map holds the newest views.
     */
    HashMap<String, WalkListAdapter.WalkCellViews> cellsByWalkId = new HashMap<>();
    /**
     * True only after onBillingSetupFinished reports code 0, and false again on disconnect; the
     * pay button checks it before launching a purchase.
     */
    boolean billingReady = false;
    /**
     * Product details gathered from both SKU queries in connectBilling. Nothing clears it, so a
     * second successful connection appends the same products again; every lookup scans it for a
     * matching getSku.
     */
    ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Nothing in this class removes entries; see onPurchasesUpdated for how the count picks the id to validate.
     */
    ArrayList<String> purchasedProductIds = new ArrayList<>();
    /**
     * Pair of sku and formatted price, set only when buy_chapter details arrive from the one-time
     * product query. Until then it is null and updatePriceLabel leaves the pay button disabled.
     */
    String[] priceInfo;
    /**
     * Cleared in onChapterDownloaded; read by the onCreate loading timer and by the already-owned
     * path in onPurchasesUpdated.
     */
    boolean awaitingPurchase = false;
    /**
     * Raised by setupLayout before the seeding probe begins and lowered when the first probe
     * reaches the server or when seeding finishes, so repeated rebuilds do not start the probe
     * twice.
     */
    boolean seedingInProgress;
    /**
     * Copy of the AGCount preference taken at the start of every setupLayout.
     */
    int freeChapterCount;
    /**
     * Set once a subscription purchase flow has been launched from the pay button and never
     * lowered here. While true, the onCreate loading timer does not hide the overlay, and an
     * already-owned response triggers a re-sync.
     */
    boolean subscribing = false;
    boolean feedbackOpen = false;
    /**
     * Shown when a purchased chapter turns out to be owned already. After the dialog and the
     * overlay it waits 100 ms, zeroes the last-authenticated time and runs a full
     * AppStorage.runSync for the signed-in user. Success rebuilds the list and restores its scroll
     * offset; failure rebuilds the list and shows an error. The three parameters are not read.
     */
    @Override
    public void onChapterAlreadyOwned(final String productId,final Walk walk, final int chapter){
        showDialog("Chapter already owned",
                "You already own that chapter. Your free chapter is refunded and we will attempt to re-sync your content...", false);
        showLoading();
        showSlowProgressMessage(null, 50, "Re-syncing content...", false);
        // new Handler() binds to the calling thread's Looper, so this method has to be called on a
        // thread that has one, such as the main thread.
        final Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same zeroing precedes every forced re-sync in this class.
                // FirebaseAuth.getCurrentUser() returns null when nobody is signed in, so these
                // re-syncs need a signed-in user.
                AppStorage.setLastAuthenticated(getApplicationContext(), 0L);
                // Fetch tales
                AppStorage.runSync(FirebaseAuth.getInstance().getCurrentUser().getUid(), getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        // Okay thanks
                        scrollPosition = walksListView.getScrollY();
                        // Posting moves the rebuild and the overlay change onto the main thread,
                        // whatever thread runSync uses for its callbacks.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshWalks.run();
                                walksListView.setScrollY(scrollPosition);
                                hideLoading();
                            }
                        });

                    }
                }, false, AppStorage.getDatabase(getApplicationContext()), new Runnable() {
                    // Failure path: the list is rebuilt before the error dialog, and the overlay
                    // is cleared by that rebuild, since setupLayout ends with hideLoading.
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshWalks.run();
                                showDialog("Failed to re-sync", "Make sure your internet connection is stable or try reinstalling " + AppStorage.getAppName() + " to re-sync your content.", false);
                            }
                        });

                    }
                });
            }
        }, 100);
    }


    // Handles the sign-in and tutorial results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two request codes are handled, the sign-in one and the tutorial one; any other result is
        // only seen by the superclass.
        super.onActivityResult(requestCode, resultCode, data);
        // IdpResponse comes from FirebaseUI Auth; it is read only when the result code is neither
        // OK nor cancelled.
        if (requestCode == 54754) {
            com.firebase.ui.auth.IdpResponse result = com.firebase.ui.auth.IdpResponse.fromResultIntent(data);

            // Both success and cancellation refresh the subscription and then fetch walks, so
            // backing out of sign-in still reloads the list.
            if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                AppStorage.refreshSubscriptionAndSync(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                        // Raising the shared static flag before the fetch tells the onCreate
                        // loading timer of any instance that a fetch is running.
                        FetchWalksTask.fetching = true;
                        // Fetch tales
                        WalkProgress.fetchWalks(getApplicationContext(), walksListener, false, null);
                    }
                }, null);
            } else {
                if(result != null) {
                    result.getError().getErrorCode();
                }
            }
        } else {
            // If this was the tutorial
            if(requestCode == 45689) {
                // If we chose "Skip Tutorial"
                if(getIntent().getBooleanExtra("goBackToMainMenu", false))
                    // Go back to Main Activity
                    finish();
            }
        }
    }
    // Do each time we resume the app
    @Override
    protected void onResume() {
        // resumed is set before super.onResume so that walksListener, which checks it, treats
        // results arriving from now on as visible to the user.
        resumed = true;
        super.onResume();
        // Chapter purchases left unvalidated are retried first, then a stored unvalidated
        // subscription; both run on every resume, not only the first.
        restorePendingPurchases();
        resumePendingPurchases();
    }
    // Restart this app
    public void finishWithWalk(String walkId) {
        // Save the last walk
        AppStorage.setLastWalk(getApplicationContext(), walkId);
        // Set the result to a request to restart
        setResult(7383);
        finish();
    }
    @Override
    public void onBackPressed() {
        // Without changeWalk the activity finishes without setting a result here.
        if(getIntent().getBooleanExtra("changeWalk", false)) {
            setResult(7383);
        }
        // Otherwise just end
        finish();
    }

    // When the screen configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reached only when the activity handles the change itself instead of being recreated.
        // setupLayout recomputes sizes and the landscape flag from the new metrics, and hideLoading
        // clears any overlay left after the rebuild.
        super.onConfigurationChanged(newConfig);
        ((RelativeLayout) findViewById(R.id.rootView)).removeAllViews();
        // Recreate the layout
        setupLayout();
        // Hide the loading overlay
        hideLoading();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any completed SyncTask runs this hook through the static field: it shows the overlay if
        // the layout exists and, 100 ms later, recreates the activity so every view is rebuilt
        // from the synced data.
        SyncTask.syncCompleteCallback = syncRefresh = new Runnable() {
            @Override
            public void run() {
                // Show the loading icon just while the screen is gone
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // slowProgressBar is found by setupLayout, so it is still null if a sync
                        // completes before the first layout.
                        if(slowProgressBar != null) {
                            showLoading();
                        }
                        // Recreate the activity shortly after
                        Handler handler = new Handler();
                        // recreate runs 100 ms after the overlay is shown, posted once more to the
                        // main Looper.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recreate();
                                    }
                                });
                            }
                        }, 100);
                    }
                });
            }
        };
        // Fix padding flags to cover full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must be called before any content is set, which is why it and these
        // flags precede super.onCreate and setContentView; FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Create the activity
        super.onCreate(savedInstanceState);
        // setupLayout sets this same layout again, so the views used later come from that second
        // inflation.
        setContentView(R.layout.activity_download_walks);
        // Called by FetchWalksTask with the raw response, whether it came from the cache, and an
        // optional callback. The string "failed" marks a failed fetch; anything else is parsed as
        // a JSON array of walk objects, merged into the database one walk at a time, and then the
        // audio-chapter map and the cache are saved. A failed fetch skips all of that but still
        // reaches the resumed check below.
        FetchWalksTask.overrideCallback = walksListener = new FetchWalksTask.Callback() {
            @Override
            public void onResult(String result, boolean cached, final Runnable cacheSaveCallback) {
                hideLoading();
                if (!result.equals("failed")) {
                    // Jackson maps each JSON object to a LinkedHashMap and whole numbers that fit
                    // an int to Integer, which is what the casts below expect. A malformed body
                    // lands in the outer catch, which only logs to Crashlytics, and no walk from
                    // that result is saved.
                    try {
                        // Parse the result as a JSON array
                        ArrayList<HashMap<String, Object>> jsonArray = new ObjectMapper().readValue(result, ArrayList.class);

                        // Make a hashmap to recalculate audio chapters
                        HashMap<String, ArrayList<Integer>> audioChapters = new HashMap<>();

                        // Loop over each object and fill a walk object
                        for (HashMap<String, Object> walkObject : jsonArray) {
                            // Each walk has its own try, so one malformed entry is printed and
                            // skipped while the rest are still merged.
                            try {
                                String id = (String) walkObject.get("walkID");
                                String name = (String) walkObject.get("walkName");
                                // Unboxing a missing walkNoOfChapters throws, which skips this
                                // walk through the catch below.
                                int chapters = (Integer) walkObject.get("walkNoOfChapters");
                                String originalLocation = (String) walkObject.get("source");
                                String description = (String) walkObject.get("description");
                                try {
                                    // A missing chaptersWithAudio key stores null for this id;
                                    // getView treats a null entry as a walk without audio and
                                    // hides the icon.
                                    audioChapters.put(id, (ArrayList<Integer>) walkObject.get("chaptersWithAudio"));
                                } catch (Exception e) {

                                }
                                boolean epic;
                                try {
                                    // A missing or non-boolean epicDistance throws on the cast or
                                    // the unboxing and falls back to false; isFree below works the
                                    // same way.
                                    epic = (Boolean) walkObject.get("epicDistance");
                                } catch (Exception e) {
                                    epic = false;
                                }
                                boolean free;
                                try {
                                    free = (Boolean) walkObject.get("isFree");
                                } catch (Exception e) {
                                    free = false;
                                }

                                // The server copy is always built fresh; whether it is added or
                                // used as an update depends on the local row below.
                                Walk walk = new Walk(id, name, chapters, originalLocation, description, epic);
                                walk.isFree = free;

                                // If the walk exists locally
                                Walk existingWalk = AppStorage.getDatabase(getApplicationContext()).getWalk(id);
                                // A walk counts as absent when the database returns null or a walk
                                // whose id is the empty string.
                                if (existingWalk == null || existingWalk.walkId.equals("")) {
                                    // Add this walk
                                    AppStorage.getDatabase(getApplicationContext()).addWalk(walk);
                                } else {
                                    // Update the local walk
                                    if(walk.finished)
                                        // If the local one is not finished and ours is, mark it as finished
                                        AppStorage.markFinished(getApplicationContext(), walk);

                                    // Make it match the local walk with finished status
                                    walk.finished = existingWalk.finished;
                                    // The update writes the server fields but keeps the local
                                    // finished value copied just above, so a server refresh never
                                    // clears local finished status.
                                    AppStorage.getDatabase(getApplicationContext()).updateWalk(walk);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Save audio chapters to shared prefs
                        WalkProgress.saveWalksChaptersWithAudio(getApplicationContext(), audioChapters);
                        // Save to local cache
                        if (!cached && !result.equals("")) {
                            // Only fresh, non-empty results are cached, and only they bump the
                            // last-used time; replaying the cache changes neither.
                            AppStorage.setWalksCache(getApplicationContext(), result);
                            AppStorage.setGetWalksLastUsed(getApplicationContext());
                        }
                    } catch (Exception e) {
                        // Only the user id goes to Crashlytics; the exception itself is not
                        // recorded.
                        FirebaseCrashlytics.getInstance().log("Failed to get walks, userID: " + AppStorage.getUid(getApplicationContext()));
                    }
                    // Execute callback
                    if(cacheSaveCallback != null) {
                        // Runs after every non-failed result, even one whose parse threw.
                        cacheSaveCallback.run();
                    }
                }


                // Only allow activity changes if we are transitioning
                if(resumed) {
                    // If fail, error
                    if (result.equals("failed")) {
                        // Shown only while the activity is resumed; results arriving in the
                        // background are stored but do not open dialogs.
                        showDialog("Failed to get walks", "Please check your internet connection", true);
                    }
                    // Reset listview
                    if(!cached) {
                        // Only fresh results rebuild the list here; loadWalks(true) also runs
                        // refreshWalks, which queues a second rebuild through setupLayout.
                        loadWalks(true);
                    }
                }
            }
        };
        walkClickListener = new WalkClickListener() {
        };
        // Rebuilds the whole screen asynchronously: the post means setupLayout, which also resets
        // freeChapterCount from AGCount, runs after run() has returned.
        refreshWalks = new Runnable() {
            @Override
            public void run() {
                int freeChaptersBefore = freeChapterCount;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setupLayout();
                    }
                });
                int freeChaptersAfter = freeChapterCount;
            }
        };

        // Set up layout
        setupLayout();

        // Show loading for a sec while first fetch is doing
        if (!FetchWalksTask.fetching) {
            // No fetch is running, so the overlay is hidden once the current main-thread work,
            // including the rest of this onCreate, has finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });
        } else {
            // Otherwise a Timer polls on its own thread, first after 1 s and then every 2 s, and
            // hides the overlay once no fetch, chapter purchase or subscription is pending.
            // Example: a fetch that ends at 4.5 s is noticed at the 5 s tick.
            Timer t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!FetchWalksTask.fetching && !awaitingPurchase && !subscribing) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        // Cancelling from inside the task stops the timer after this run; until
                        // then the check repeats every 2 s.
                        t.cancel();
                    }
                }
            }, 1000, 2000);
        }
        // Load from cache
        loadWalks(false);
        // Connect Google Play billing
        connectBilling();
        // Keep track of walks before remote config fetch
        final ArrayList<Walk> walksBefore = AppStorage.getDatabase(getApplicationContext()).getWalks();
        // Fetch remote updates
        RemoteConfigManager.fetchRemoteConfig(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), new Runnable() {
            // Runs after the remote config fetch. Before it, onCreate has loaded the list from the
            // database, started billing, and recorded the database walks in walksBefore. The list
            // is rebuilt only when the number of walks changed and the last walks fetch was more
            // than 60 s ago.
            @Override
            public void run() {
                long lastUsed = AppStorage.getWalksLastUsed(getApplicationContext());
                // Seconds since the epoch; the subtraction below treats getWalksLastUsed as
                // seconds too. Example: last used at 1000 and now 1090 gives 90, which allows the
                // rebuild if the count changed.
                long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
                ArrayList<Walk> walksAfter = AppStorage.getDatabase(getApplicationContext()).getWalks();
                // Only sizes are compared, so a config change that swaps one walk for another
                // while keeping the count does not rebuild.
                if (walksBefore.size() != walksAfter.size() && (timeStamp - lastUsed) > 60) {
                    scrollPosition = walksListView.getScrollY();
                    refreshWalks.run();
                    walksListView.setScrollY(scrollPosition);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without this, FetchWalksTask would keep delivering results to the destroyed instance
        // through the static field, and a finished sync would recreate it through its own hook.
        FetchWalksTask.overrideCallback = null;
        // The sync hook is cleared only if it still points to this instance's runnable; a hook
        // installed by another instance stays in place.
        if (SyncTask.syncCompleteCallback == syncRefresh) SyncTask.syncCompleteCallback = null;
        super.onDestroy();
    }

    // ----------------------- PURCHASE UTILITIES ------------------------
    // Called when a purchase succeeds
    @Override
    public void onSubscriptionVerified() {
        // Posted to the main Looper so the caller's thread does not matter.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showDialog("Purchase successful", "Thank you for your purchase!", true);
            }
        });
    }

    // Called by Google Play when purchases change
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        billingResult.getResponseCode();
        // Code 0 is BillingResponseCode.OK. OK with a null list skips this branch and the next
        // one, so the final else only hides the overlay.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            // Purchases still awaiting payment are collected and reported together after the loop.
            final ArrayList<Purchase> pendingPurchases = new ArrayList<>();
            // Each purchase is routed by the product ids it contains; one purchase can match more
            // than one test below.
            for (final Purchase purchase : purchases) {
                // If the purchase has been paid
                if (purchase.getPurchaseState() == 1) {
                    // ag_one purchases are stored under their token in both the unvalidated and
                    // unconsumed tables before validation, so restorePendingPurchases sees them on
                    // later resumes until the unvalidated entry is deleted.
                    if (purchase.getSkus().contains("ag_one")) {
                        AppStorage.getDatabase(getApplicationContext()).addUnvalidatedPurchase(purchase.getPurchaseToken(), purchase.getOriginalJson());
                        AppStorage.getDatabase(getApplicationContext()).addUnconsumedPurchase(purchase.getPurchaseToken(), purchase.getOriginalJson());
                        // purchasedProductIds collects each ag_one purchase's JSON for the life of
                        // this instance. When it holds exactly two entries, the first stored JSON
                        // is validated with the current purchase's token; at any other size the
                        // current purchase's own JSON is used. Example: the first ag_one gives
                        // size 1 and its own JSON, the second gives size 2 and the first JSON, the
                        // third gives size 3 and its own JSON again.
                        purchasedProductIds.add(purchase.getOriginalJson());
                        if (purchasedProductIds.size() == 2) {
                            SubscriptionManager.validatePurchase(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), purchasedProductIds.get(0), purchase.getPurchaseToken(), this, billingClient);
                        } else {
                            SubscriptionManager.validatePurchase(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), purchase.getOriginalJson(), purchase.getPurchaseToken(), this, billingClient);
                        }
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        };
                    }
                    if (purchase.getSkus().contains("buy_chapter")) {
                        try {
                            // Any exception in this branch is printed and logged with its message
                            // to Crashlytics; if getAccountIdentifiers returns null, the call on
                            // it throws and ends up there too.
                            String obfuscatedId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                            Iterator<Walk> iterator = AppStorage.getDatabase(getApplicationContext()).getWalks().iterator();
                            String walkId = null;
                            // Find the walk this purchase belongs to
                            while (iterator.hasNext()) {
                                Walk w = iterator.next();
                                try {
                                    if (AppStorage.sha256Hex(w.walkId).equals(obfuscatedId))
                                        walkId = w.walkId;
                                } catch (Exception e) {

                                }
                            }
                            if (walkId != null) {
                                Walk walk = AppStorage.getDatabase(getApplicationContext()).getWalk(walkId);
                                // maxChapterNumber over the stored chapters gives the highest
                                // owned chapter; startChapterPurchase asks for the one after it.
                                int maxChapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
                                showLoading();
                                // Recorded as unconsumed before the unlock request starts, so the
                                // token is stored even if the request never completes.
                                AppStorage.getDatabase(getApplicationContext()).addUnconsumedPurchase(purchase.getPurchaseToken(), purchase.getOriginalJson());
                                // The purchase's first product id is passed on with its token;
                                // when no walk matches, nothing is requested and the overlay is
                                // left as it was.
                                startChapterPurchase(walk, maxChapter, purchase.getSkus().get(0), purchase.getPurchaseToken());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("Failed to execute buy_chapter onPurchasesUpdated, message: " + e.getMessage());
                        }
                    } else if (purchase.getSkus().contains("tier_two_subscription") || purchase.getSkus().contains("tier_one_subscription")
                            || purchase.getSkus().contains("subscribe_adventurer")) {
                        // Token and first product id are stored as the pending subscription, which
                        // resumePendingPurchases retries on every resume while it remains stored.
                        SubscriptionManager.setUnvalidatedSubscription(purchase.getPurchaseToken(), purchase.getSkus().get(0), getApplicationContext());
                        SubscriptionManager.setUnacknowledgedSubscription(purchase.getPurchaseToken(), purchase.getSkus().get(0), getApplicationContext());
                        // One-element arrays let the anonymous timer task hold a flag that
                        // validateSubscription also receives, since captured locals must be
                        // effectively final.
                        final boolean[] done = {false};
                        final Timer t = new Timer();
                        // Polls every 2 s from time 0 on the Timer's own thread. Once done[0] is
                        // set or AppStorage reports a subscription, it hides the subscribe popup
                        // on the main thread, reports the achievements through
                        // onChaptersDownloaded and cancels itself; the same timer is also handed
                        // to validateSubscription.
                        t.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (done[0] || AppStorage.hasSubscription(getApplicationContext())) {
                                    // Dismiss subscribe popup
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            subscribePopupLayout.setVisibility(View.GONE);
                                        }
                                    });
                                    // On success
                                    onChaptersDownloaded(AchievementManager.checkSubscriptionAchievements(getApplicationContext(), purchase.getSkus().get(0)));
                                    t.cancel();
                                }
                            }
                        }, 0, 2000);
                        // Show loading overlay
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                            }
                        });
                        // Validation starts 500 ms after the overlay is queued and receives the
                        // timer and done flag, tying it to the polling task above; new Handler()
                        // uses the calling thread's Looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollPosition = walksListView.getScrollY();
                                // Validate
                                SubscriptionManager.validateSubscription(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), purchase.getSkus().get(0), purchase.getPurchaseToken(), LibraryActivity.this, billingClient, t, done);
                            }
                        }, 500);
                    }
                    // If the purchase is still pending
                } else if (purchase.getPurchaseState() == 2) {
                    // Pending purchases are only reported to the user; nothing is stored for them
                    // here.
                    pendingPurchases.add(purchase);
                }
            }
            // A single pending purchase is named by the title of the matching SkuDetails; with
            // several matching entries the last title wins, and with none the name is left blank.
            if (pendingPurchases.size() == 1) {
                final boolean[] shown = {false};
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shown[0]) {
                            shown[0] = true;
                            hideLoading();
                            String sku = pendingPurchases.get(0).getSkus().get(0);
                            String title = null;
                            for (SkuDetails details : skuDetailsList) {
                                if (details.getSku().equals(sku)) {
                                    title = details.getTitle();
                                }
                            }
                            hideLoading();
                            showDialog("Awaiting payment", "You have a pending purchase for: " + (title == null ? "" : title) + ". Please follow any instructions that were given to you in order to complete it.", true);
                        }
                    }
                });
            } else if (pendingPurchases.size() > 1) {
                // Collect the titles of all pending products
                String productNames = "";
                // With several pending purchases, all matching titles are joined with ", ".
                // Example: pending purchases for A and B give "A, B"; a purchase with no details
                // adds nothing, and a product listed twice in skuDetailsList adds its title twice.
                for (Purchase pendingPurchase : pendingPurchases) {
                    for (SkuDetails details : skuDetailsList) {
                        if (details.getSku().equals(pendingPurchase.getSkus().get(0))) {
                            productNames = productNames.isEmpty() ? details.getTitle() : productNames.concat(", ").concat(details.getTitle());
                        }
                    }
                }
                // A final copy so the posted runnable can capture the joined names.
                final String pendingNames = productNames;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        showDialog("Awaiting payment", "You have a pending purchase for: " + pendingNames + ". Please follow any instructions that were given to you in order to complete it.", true);
                    }
                });
            }
            // If the item is already owned
        } else if (billingResult.getResponseCode() == 7) {
            // Code 7 is BillingResponseCode.ITEM_ALREADY_OWNED. The loop below decides whether the
            // owned item is a chapter, a subscription, or neither.
            boolean ownsChapter = false;
            boolean ownsSubscription = false;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().contains("buy_chapter")) {
                        ownsChapter = true;
                        continue;
                    }
                    // By operator precedence this reads (not a subscription product) or (no
                    // unvalidated subscription stored). So ownsSubscription is set only for a
                    // subscription product while SubscriptionManager still holds an unvalidated
                    // subscription with a non-empty first field.
                    if (!purchase.getSkus().contains("tier_two_subscription")
                            && !purchase.getSkus().contains("tier_one_subscription")
                            && !purchase.getSkus().contains("subscribe_adventurer")
                            || SubscriptionManager.getUnvalidatedSubscription(getApplicationContext())[0].equals("")) {
                        continue;
                    }
                    ownsSubscription = true;
                }
            }
            // The retry runs for an owned chapter or while a chapter purchase is awaited, and it
            // works from the stored unvalidated purchases rather than the purchases list.
            if (ownsChapter || awaitingPurchase) {
                HashMap<String, String> unvalidatedPurchases = AppStorage.getDatabase(getApplicationContext()).getUnvalidatedPurchases();
                if (unvalidatedPurchases.size() > 0) {
                    showLoading();
                    try {
                        // Only the first key in the map's iteration order is retried per call, so
                        // with several stored entries the others wait for later calls.
                        String purchaseToken = (String) unvalidatedPurchases.keySet().toArray()[0];
                        String purchaseJson = unvalidatedPurchases.get(purchaseToken);
                        HashMap<String, Object> purchaseData = new ObjectMapper().readValue(purchaseJson, HashMap.class);
                        String obfuscatedId = (String) purchaseData.get("obfuscatedProfileId");
                        Iterator<Walk> iterator = AppStorage.getDatabase(getApplicationContext()).getWalks().iterator();
                        String walkId = null;
                        while (iterator.hasNext()) {
                            Walk w = iterator.next();
                            try {
                                if (AppStorage.sha256Hex(w.walkId).equals(obfuscatedId))
                                    walkId = w.walkId;
                            } catch (Exception e) {

                            }
                        }
                        if (walkId != null) {
                            Walk walk = AppStorage.getDatabase(getApplicationContext()).getWalk(walkId);
                            int maxChapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
                            String productId = (String) purchaseData.get("productId");
                            showLoading();
                            startChapterPurchase(walk, maxChapter, productId, purchaseToken);
                        }
                    } catch (Exception e) {
                        // Parse or lookup failures show this dialog; the stored entry is left in
                        // place, so restorePendingPurchases tries it again on the next resume.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showDialog("Validation failed", "Sorry, we failed to validate your purchase. Try using the refresh button or reinstalling the app.", true);
                            }
                        });
                    }
                }
            }
            // Enters when a subscription product was owned, when a subscription flow was launched,
            // or when AppStorage reports no subscription; the last case means an owned chapter
            // with no local subscription also triggers this re-sync.
            if (ownsSubscription || subscribing || !AppStorage.hasSubscription(getApplicationContext())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("Already subscribed", "We will attempt to re-sync your content.", false);
                        showLoading();
                    }
                });
                showSlowProgressMessage(null, 50, "Re-syncing content...", false);
                // The re-sync mirrors onChapterAlreadyOwned: after 100 ms the last-authenticated
                // time is zeroed and a full runSync is started for the signed-in user.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Runnable() {
                            @Override
                            public void run() {
                                AppStorage.setLastAuthenticated(getApplicationContext(), 0L);
                                // Fetch tales
                                AppStorage.runSync(FirebaseAuth.getInstance().getCurrentUser().getUid(), getApplicationContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollPosition = walksListView.getScrollY();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshWalks.run();
                                                walksListView.setScrollY(scrollPosition);
                                                hideLoading();
                                            }
                                        });
                                    }
                                }, false, AppStorage.getDatabase(getApplicationContext()), new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshWalks.run();
                                        showDialog("Failed to re-sync", "Make sure your internet connection is stable or try reinstalling " + AppStorage.getAppName() + " to re-sync your content.", false);
                                    }
                                });
                            }
                        }.run();
                    }
                }, 100);
            }
        } else {
            // Any other response code, such as a user cancellation, only hides the overlay.
            hideLoadingOnMain();
        }
    }

    /**
     * Hides the overlay and asks the user to retry the download; no stored state changes.
     */
    @Override
    public void onChapterDownloadFailed(String productId, Walk walk, int chapter) {
        hideLoading();
        showDialog("Failed to download chapter", "Couldn't get chapter from server. Check your internet connection and clicking the download button again.", false);
    }

    /**
     * Same flow as onChapterAlreadyOwned with different wording: dialog, overlay, then a forced
     * re-sync 100 ms later.
     */
    @Override
    public void onChapterAlreadyOwnedFree() {
        showDialog("Chapter already owned", "You already own that chapter. We've given you 1 free chapter and will attempt to re-sync your content...", false);
        showLoading();
        showSlowProgressMessage(null, 50, "Re-syncing content...", false);
        final Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppStorage.setLastAuthenticated(getApplicationContext(), 0L);
                // Fetch tales
                AppStorage.runSync(FirebaseAuth.getInstance().getCurrentUser().getUid(), getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        // Okay thanks
                        scrollPosition = walksListView.getScrollY();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshWalks.run();
                                walksListView.setScrollY(scrollPosition);
                                hideLoading();
                            }
                        });

                    }
                }, false, AppStorage.getDatabase(getApplicationContext()), new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshWalks.run();
                                showDialog("Failed to re-sync", "Make sure your internet connection is stable or try reinstalling " + AppStorage.getAppName() + " to re-sync your content.", false);
                            }
                        });

                    }
                });
            }
        }, 100);
    }

    /**
     * Can be called from any thread because it only posts hideLoading to the main Looper.
     */
    public void hideLoadingOnMain() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    // Called with the achievements earned after a purchase
    @Override
    public void onChaptersDownloaded(Achievement[] achievements) {
        // Reached from Timer threads in the subscription paths; the scroll offset is captured here
        // and the achievements are handed to SubscriptionSuccessRunnable on the main thread.
        scrollPosition = walksListView.getScrollY();
        new Handler(Looper.getMainLooper()).post(new SubscriptionSuccessRunnable(this, achievements));
    }

    // Called when the user is already subscribed
    @Override
    public void onSubscriptionExpired() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showDialog("Subscription failed", "You're already subscribed!", false);
            }
        });
    }

    // Called when one or more subscriptions fail to verify
    @Override
    public void onSubscriptionFailed(final String reason) {
        // Posted to the main Looper, so callers on background threads can use it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // Only the exact reason "duplicate" selects the longer message with the support
                // contact; every other reason gets the generic one.
                if (reason.equals("duplicate")) {
                    showDialog("Subscription validation failed", "Something went wrong with validating your subscription. Please check your internet connection and try again later. If it still doesn't work, contact us at support@studio.example", false);
                } else {
                    showDialog("Subscription failed", "Please check your internet connection and try again later.", false);
                }
            }
        });
    }

    public void restorePendingPurchases() {
        HashMap<String, String> pendingPurchases = AppStorage.getDatabase(getApplicationContext()).getUnvalidatedPurchases();
        for(String orderId : pendingPurchases.keySet()) {
            final String purchaseToken = pendingPurchases.get(orderId);
            // Get the walk id of this purchase token
            try {
                ObjectMapper om = new ObjectMapper();
                HashMap<String, Object> hm = om.readValue(purchaseToken, HashMap.class);
                String uid = (String) hm.get("obfuscatedProfileId");
                String walkId = null;
                // Only walks currently in the list are searched, so an entry for a walk not yet
                // listed waits for a later resume.
                for (Walk w : walks) {
                    try {
                        if (AppStorage.sha256Hex(w.walkId).equals(uid))
                            walkId = w.walkId;
                    } catch (Exception e) {

                    }
                }
                // If that walk was found
                if (walkId != null) {
                    final Walk walk = AppStorage.getDatabase(getApplicationContext()).getWalk(walkId);
                    int maxChapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
                    // Get product id
                    final String productId = "buy_chapter";
                    // Contact the server about this purchase
                    // Show loading icon
                    showLoading();
                    // The product id is always "buy_chapter" here, whatever the stored JSON says,
                    // and every matching entry shows the overlay and starts its own unlock
                    // request.
                    startChapterPurchase(walk, maxChapter, productId, orderId);
                }

            } catch (Exception e) {

            }
        }
    }

    // Do this each time the app resumes
    public void resumePendingPurchases() {
        // The stored pending subscription comes back as a two-field array, product id then token;
        // an empty product id means none is stored.
        final String[] fields = SubscriptionManager.getUnvalidatedSubscription(getApplicationContext());
        // If there is an unvalidated subscription
        if(!fields[0].equals("")) {
            final String productId = fields[0];
            final String purchaseToken = fields[1];

            final boolean[] done = {false};
            final Timer t = new Timer();
            // Same poll and delayed verification as the subscription path in onPurchasesUpdated; the same done
            // array and timer go to verifySubscription.
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(done[0] || AppStorage.hasSubscription(getApplicationContext())) {
                        // Dismiss subscribe popup
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                subscribePopupLayout.setVisibility(View.GONE);
                            }
                        });
                        // On success
                        onChaptersDownloaded(AchievementManager.checkSubscriptionAchievements(getApplicationContext(), purchaseToken));
                        t.cancel();
                    }
                }
            }, 0, 2000);
            // Show loading overlay
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
            Handler delayer = new Handler();
            delayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollPosition = walksListView.getScrollY();
                    // Validate
                    SubscriptionManager.validateSubscription(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), productId, purchaseToken, LibraryActivity.this, billingClient, t, done);
                }
            }, 500);
        }
    }
    // Called when all free chapters have been used
    @Override
    public void onNoFreeChapters() {
        // Setting AGCount to 0 makes updateWalkButtons offer Purchase instead of FREE and hide the
        // free-chapter badge on the rebuild queued below.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("AGCount", 0);
        editor.apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showDialog("Free chapters expended", "We're sorry, you've used all of your available free chapters.", false);
                scrollPosition = walksListView.getScrollY();
                refreshWalks.run();
                walksListView.setScrollY(scrollPosition);
            }
        });
    }

    // Called when a purchase fails
    @Override
    public void onPurchaseCancelled() {
        // Shows a retry message; no purchase record is touched here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showDialog("Purchase failed", "Please check your internet connection and try again later.", true);
            }
        });
    }

    /**
     * Builds a new BillingClient on each call, routes purchase updates to onPurchasesUpdated and
     * starts the connection. On a successful setup it asks for details of five product ids twice,
     * once as one-time products and once as subscriptions, keeps the recognised ones in
     * skuDetailsList and then queries existing purchases of each type. The pay button calls this
     * again when billing is not ready.
     */
    public void connectBilling() {
        // enablePendingPurchases is required by the Play Billing library before build(); it allows
        // purchases that complete later, which onPurchasesUpdated sees with state 2.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // 0 is BillingResponseCode.OK; any other setup result leaves billingReady
                        // false and queries nothing.
                        if(billingResult.getResponseCode() == 0) {
                            billingReady = true;
                            // The same five ids are sent for both product types; each response is
                            // filtered by id below.
                            List<String> skuList = new ArrayList<String>();
                            skuList.add("ag_one");
                            skuList.add("buy_chapter");
                            skuList.add("tier_two_subscription");
                            skuList.add("tier_one_subscription");
                            skuList.add("subscribe_adventurer");
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType("inapp");
                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList1) {
                                            // Process the result.
                                            if (billingResult.getResponseCode() == 0 && skuDetailsList1 != null) {
                                                for (SkuDetails skuDetails : skuDetailsList1) {
                                                    String sku = skuDetails.getSku();
                                                    String price = skuDetails.getPrice();
                                                    // From the one-time response only ag_one and
                                                    // buy_chapter are kept.
                                                    if ("ag_one".equals(sku)) {
                                                        skuDetailsList.add(skuDetails);
                                                    } else if ("buy_chapter".equals(sku)) {
                                                        skuDetailsList.add(skuDetails);
                                                        // The price on the subscribe popup's pay button
                                                        // comes from the buy_chapter details;
                                                        // updatePriceLabel copies it in and enables the
                                                        // button.
                                                        priceInfo = new String[]{sku, price};
                                                        updatePriceLabel();
                                                    }
                                                }
                                                billingClient.queryPurchases("inapp");
                                            }
                                        }
                                    });
                            SkuDetailsParams.Builder params2 = SkuDetailsParams.newBuilder();
                            params2.setSkusList(skuList).setType("subs");
                            billingClient.querySkuDetailsAsync(params2.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList1) {
                                    // Process the result.
                                    if (billingResult.getResponseCode() == 0 && skuDetailsList1 != null) {
                                        // From the subscription response the three subscription
                                        // ids and buy_chapter are kept; each matching entry is
                                        // appended once per response.
                                        for (SkuDetails skuDetails : skuDetailsList1) {
                                            String sku = skuDetails.getSku();
                                            String price = skuDetails.getPrice();
                                            if ("tier_two_subscription".equals(sku)) {
                                                skuDetailsList.add(skuDetails);
                                            }
                                            if ("tier_one_subscription".equals(sku)) {
                                                skuDetailsList.add(skuDetails);
                                            }
                                            if ("subscribe_adventurer".equals(sku)) {
                                                skuDetailsList.add(skuDetails);
                                            }
                                            if ("buy_chapter".equals(sku)) {
                                                skuDetailsList.add(skuDetails);
                                            }
                                        }
                                        billingClient.queryPurchases("subs");
                                    }
                                }
                            });
                        }
                    }

                    // When the connection drops, billingReady goes false and a toast is posted;
                    // the next reconnect comes from the pay button's not-ready branch.
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Try to restart the connection on the next request to
                        // Google Play by calling the startConnection() method.
                        billingReady = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LibraryActivity.this, "Could not reach the Google Play servers", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
        );
    }
    /**
     * Hides the overlay and shows the same download-failure dialog as onChapterDownloadFailed.
     */
    @Override
    public void onDownloadComplete() {
        hideLoading();
        showDialog("Failed to download chapter", "Couldn't get chapter from server. Check your internet connection and clicking the download button again.", false);
    }
    /**
     * Shows a refresh dialog; its runnable shows a progress message and the overlay, then syncs
     * progression to the server, hiding the overlay on success and reporting a connection failure
     * otherwise.
     */
    @Override
    public void onDownloadStarted() {
        showRefreshDialog("Critical error", "We're sorry but the chapter you have just bought is not available to download at this time. Please try refreshing your walks. If the problem persists, contact our support team at support@studio.example.", new Runnable() {
            @Override
            public void run() {
                showSlowProgressMessage(null, 10000, null, false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });
                WalkProgress.syncProgressionToServer(AppStorage.getDatabase(getApplicationContext()), getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showDialog("Connection failed", "Please check your internet connection and try again later.", false);
                            }
                        });
                    }
                }, false, null);
            }
        });
    }
    /**
     * Tells the user to restart, zeroes the getWalksLastUsed preference and syncs progression,
     * reporting only a failure.
     */
    @Override
    public void onUpdateRequired() {
        showDialog("Restart " + AppStorage.getAppName(), "The chapter you attempted to buy is not a valid chapter, please restart " + AppStorage.getAppName() + " to resolve.", false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // Do this to ensure we will discover the update
        editor.putLong("getWalksLastUsed", 0L);
        // apply writes to disk asynchronously, but the in-memory preference value changes at once,
        // so reads later in this process see 0.
        editor.apply();
        // A null success callback means a successful sync changes nothing on screen.
        WalkProgress.syncProgressionToServer(AppStorage.getDatabase(getApplicationContext()), getApplicationContext(), null, new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        showDialog("Connection failed", "Please check your internet connection and try again later.", true);
                    }
                });
            }
        }, false, null);
    }
    /**
     * The new count is only stored; it appears in the buttons at the next setupLayout or row
     * build, both of which read AGCount.
     */
    @Override
    public void onFreeChaptersUpdated(int count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("AGCount", count);
        editor.apply();
    }
    /**
     * Imports the bought chapter on a new background thread while a Timer keeps retrying the
     * success dialog. awaitingPurchase is cleared as soon as this is called, before the import
     * ends.
     */
    @Override
    public void onChapterDownloaded(String productId, Walk walk, int chapter, HashMap<String, Object> chapterData, String lastPurchaseToken) {
        // The import, downloads, consumption and bookkeeping run in order on this thread; nothing
        // here catches exceptions, so one failing step stops the steps after it.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // With no chapter data nothing is imported or consumed, but the success timer
                // below still starts.
                if (chapterData != null) {
                    WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());
                    // Import the chapter
                    HashMap<String, ArrayList<String>> imageFiles = WalkProgress.importChapterData((HashMap<String, Object>) chapterData.get("chapter"), productId, db, getApplicationContext());
                    // Download graphics
                    for (String i : imageFiles.get("imageNames")) {
                        // productId is the key passed both to importChapterData and to db.getWalk
                        // here, so it has to match a stored walk. Images and then audio are
                        // fetched one after another, with the walk looked up again for each file.
                        WalkProgress.downloadImageFile(db.getWalk(productId).walkId, i, getApplicationContext());
                    }
                    // Download audio
                    for (String i : imageFiles.get("audioNames")) {
                        WalkProgress.downloadAudioFile(db.getWalk(productId).walkId, i, getApplicationContext(), null);
                    }
                    // Set the chapter downloaded state as ready
                    AppStorage.removeRunningTask(ChapterSyncTask.class.getName());
                    // The unvalidated entry is deleted only after the files are fetched, so a
                    // failure earlier leaves it for restorePendingPurchases to retry.
                    db.deleteUnvalidatedPurchase(lastPurchaseToken);
                    // Consume the chapter
                    SubscriptionManager.consumeSubscription(getApplicationContext(), billingClient, AppStorage.getDatabase(getApplicationContext()), lastPurchaseToken, null);
                    // Track success in Analytics
                    Bundle chapterBundle = new Bundle();
                    // Logged with an empty bundle, so only the event name is recorded.
                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("bought_chapter", chapterBundle);
                    RobinHoodSeeder.setNativeFirstChapterStatus(getApplicationContext(), "none");
                }
            }
        }.start();
        // Keep trying to show the success dialog
        final Timer t = new Timer();
        // done and a are handed to DownloadSuccessPoster; the timer invokes it every 2 s, starting
        // after 2 s, while a[0] is still null and done[0] is false.
        final boolean[] done = {false};
        // Define an alert
        final AlertDialog[] a = new AlertDialog[]{null};
        // finalA is the same array as a, so the timer's check sees whatever the poster stores in
        // a[0].
        final AlertDialog[] finalA = a;
        final Runnable r = new DownloadSuccessPoster(this, a, walk, chapter, productId, done);
        // Start a timer waiting
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (finalA[0] == null && !done[0]) {
                    // Run the runnable
                    r.run();
                }
            }
        }, 2000, 2000);
        // Cleared immediately, so the onCreate loading timer and the code-7 branch stop treating a
        // chapter purchase as pending.
        awaitingPurchase = false;
    }


    // Gets a fully formatted string of chapter status for a walk
    public String chapterStatusText(Walk w, int number, ArrayList<Waypoint> waypoints, Context context) {
        // Empty waypoints mean the chapter is not stored: number 3 of 5 gives "Finished chapter 2
        // of 5" and number 1 gives "Chapter not downloaded". Waypoints without text ask for a
        // refresh, a finished walk says so, and otherwise the 0-based resume waypoint is shown
        // plus one. Example: resume index 4, 12 waypoints counted for the walk and chapter 3 of 5
        // give "Waypoint 5 of 12,\r\n Chapter 3 of 5".
        try {
            // If we didn't get any waypoints
            if (waypoints.size() == 0) {
                if (number > 1) {
                    // Display "Finished" message
                    return "Finished chapter " + (number - 1) + " of " + w.chapterCount;
                }
                // Display "Not downloaded"
                return "Chapter not downloaded";
            }
            if (!WalkProgress.allHaveText(waypoints)) {
                return "Walk not downloaded. Tap to refresh.";
            }
            // Otherwise display actual info
            if (w.finished)
                return "Walk finished";
            // Return the text showing our waypoint, chapter and goal
            return "Waypoint " + (WalkProgress.getResumeWaypoint(w.walkId, number, context) + 1) + " of " + WalkProgress.countWaypoints(w.walkId, AppStorage.getDatabase(getApplicationContext())) + ",\r\n Chapter " + number + " of " + w.chapterCount;
        } catch (Exception e) {
            // Any exception, including a null waypoints list, falls back to this text, which
            // differs from the empty-list case by its trailing period.
            return "Chapter not downloaded.";
        }
    }

    /**
     * Fetches walks from the server without forcing; the callback posts loadWalks(true) to the
     * main thread, and the overlay is hidden after 3 s whether or not the fetch has finished.
     */
    public void loadTales() {
        showLoading();
        showSlowProgressMessage(null, 50, "Getting tales...", false);
        WalkProgress.fetchWalks(getApplicationContext(), walksListener, false, new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadWalks(true);
                    }
                });
            }

        });
        // After 3 secs, hide the loading screen
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });

            }
        }, 3 * 1000);
    }

    // Initiate purchase of a walk chapter
    public void startChapterPurchase(final Walk walk, int maxChapter, final String productId, final String afterPurchaseToken) {
        // The walk is unlocked at maxChapter + 1. Example: with chapters 1 and 2 owned, maxChapter
        // is 2 and chapter 3 is requested; this instance is passed as the listener for the
        // outcome.
        WalkProgress.requestWalkUnlock(getApplicationContext(), walk, maxChapter + 1, productId, afterPurchaseToken, billingClient, LibraryActivity.this);
    }



    /**
     * Starts the rotate-back and slide-up animations; r runs when the slide ends, just before the
     * menu is hidden. Nothing happens while a previous close is still rotating.
     */
    public void closeOptionsMenu(final Runnable r) {
        if (!menuClosing) {
            // menuOpen drops at once, so dispatchTouchEvent stops treating touches as menu touches
            // while the menu is still sliding away.
            menuOpen = false;
            optionsButton.animate().rotation(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // menuClosing is raised only when the rotation actually starts and lowered on
                    // end or cancel; the guard above reads it.
                    menuClosing = true;
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    menuClosing = false;
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    menuClosing = false;
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }
            }).start();
            // Make the options menu slide up
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Run the runnable
                    if (r != null) {
                        // r runs before the menu is hidden, so whatever it does happens while the
                        // menu is still laid out.
                        r.run();
                    }
                    // Hide the options menu
                    optionsMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            // Make options menu slide up
            optionsMenu.startAnimation(anim);
        }
    }

    // Hides the loading overlay

    public void hideLoading() {
        // The slow message view, if any, is detached from its parent and forgotten; a view with no
        // parent makes the call throw, which is ignored and leaves the field set.
        if (slowMessageView != null) {
            try {
                ((ViewGroup) slowMessageView.getParent()).removeView(slowMessageView);
                slowMessageView = null;
            } catch (Exception e) {

            }
        }
        // slowProgressBar is found by setupLayout, so this has to run after it and, as a view
        // call, on the main thread.
        slowProgressBar.setVisibility(View.GONE);
    }

    /**
     * Imports and downloads a claimed chapter, logs the claim, then shows a confirmation. Walks
     * with usesRawSteps get the plain message; others mention the subscription's free chapter and
     * also rebuild the list at once. Confirming the dialog rebuilds the list again with the scroll
     * offset kept.
     */
    @Override
    public void onWalkDownloaded(final Walk walk, final int chapter, final HashMap<String, Object> chapterData) {
        // Import chapter data
        if (chapterData != null) {
            try {
                // Import and file downloads run on the calling thread, unlike onChapterDownloaded,
                // which uses its own thread; any failure is printed and the confirmation still
                // follows.
                WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());
                // Import the chapter
                HashMap<String, ArrayList<String>> imageFiles = WalkProgress.importChapterData((HashMap<String, Object>) chapterData.get("chapter"), walk.walkId, db, getApplicationContext());
                // Download graphics
                for (String i : imageFiles.get("imageNames")) {
                    WalkProgress.downloadImageFile(walk.walkId, i, getApplicationContext());
                }
                // Download audio
                for (String i : imageFiles.get("audioNames")) {
                    WalkProgress.downloadAudioFile(walk.walkId, i, getApplicationContext(), null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Track success in Analytics
        Bundle chapterBundle = new Bundle();
        StatsReporter.getAnalytics(getApplicationContext()).logEvent("claim_chapter", chapterBundle);
        RobinHoodSeeder.setNativeFirstChapterStatus(getApplicationContext(), "none");
        // Show confirmation
        String message = "";
        // Example: walk "X", chapter 2, usesRawSteps true gives "X chapter 2 added to your walks."
        if (walk.usesRawSteps) {
            message = message + walk.name + " chapter " + chapter + " added to your walks.";
        } else {
            message = message + walk.name + " chapter " + chapter + " added to your walks using your subscription's free chapter.";
        }
        // Reset listview
        if (!walk.usesRawSteps) {
            scrollPosition = walksListView.getScrollY();
            refreshWalks.run();
            walksListView.setScrollY(scrollPosition);
        }
        final Timer t = new Timer();
        // The returned dialog is kept so the timer below can show it again; a null return skips
        // the reshow.
        final AlertDialog d = showDialogWithCallback("Chapter acquired", message, new Runnable() {
            @Override
            public void run() {

                scrollPosition = walksListView.getScrollY();
                refreshWalks.run();
                walksListView.setScrollY(scrollPosition);
            }
        }, false);
        // After 5 s, a dialog that is not showing is shown again on the main thread (as
        // showDialogWithCallback, not for a finishing screen), and the timer is cancelled. A
        // dialog closed before 5 s therefore comes back once.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (d != null && !d.isShowing() && !isFinishing()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                d.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                t.cancel();
            }
        }, 5000, 500);
    }
    // --------------------------- WALK LISTVIEW UTILITIES ------------------------------

    public void updateProgressText(final AppCompatTextView progressText, final Walk walk, final AppCompatTextView desc) {
        // There are three cases. With every chapter downloaded (maxDownloaded equals chapterCount) the
        // text reads "Adventure finished". With no chapter owned the label is hidden. Otherwise
        // the status describes chapter maxDownloaded + 1, so 2 downloaded of 5 describes chapter
        // 3.
        int maxDownloaded = WalkProgress.maxDownloadedChapter(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
        // maxChapterNumber and maxDownloadedChapter are separate helpers over the same chapter
        // list: the first decides whether any chapter is owned, the second which chapter the
        // status describes.
        int maxChapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
        // If this walk has been finished
        if (maxDownloaded == walk.chapterCount) {
            // The finished text is set but visibility is not changed here, so the label keeps
            // whatever state it had.
            progressText.setText("Adventure finished");
        } else {
            // If no chapters have been bought
            if (maxChapter == 0) {
                progressText.setVisibility(View.GONE);
            } else {
                // Any failure while reading waypoints or building the text hides the label.
                try {
                    // Get the next chapter
                    ArrayList<Waypoint> waypoints = AppStorage.getDatabase(getApplicationContext()).getWaypoints(maxDownloaded + 1, walk.walkId);
                    // Get the last waypoint the user completed
                    int waypointNumber = WalkProgress.getResumeWaypoint(walk.walkId, maxDownloaded + 1, getApplicationContext());
                    // Get all waypoints in chapter
                    waypoints = AppStorage.getDatabase(getApplicationContext()).getWaypoints(maxDownloaded + 1, walk.walkId);
                    // Show the label
                    progressText.setVisibility(View.VISIBLE);
                    // Set the progress text
                    progressText.setText(chapterStatusText(walk, maxDownloaded + 1, waypoints, getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                    progressText.setVisibility(View.GONE);
                }

            }
        }
        // Colour, font, autosize and two lines are applied in every case, including when the label
        // was hidden.
        progressText.setTextColor(Color.rgb(43, 43, 43));
        progressText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        // Sizes run from 8 to 30 in steps of 1, in TypedValue unit 1, which is dp.
        progressText.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1, 1);
        progressText.setLines(2);
    }

    public void adjustCellLandscape(WalkListAdapter.WalkCellViews cell, View nextChild) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int i_device_width = displayMetrics.widthPixels;
        if (!landscape) {
            i_device_width = i_device_width / 15;
        }
    }

    public void adjustCellPortrait(WalkListAdapter.WalkCellViews cell, View nextChild) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int i_device_width = displayMetrics.widthPixels;
        if (!landscape) {
            i_device_width = i_device_width / 15;
        }
    }

    /**
     * Both images are applied through MyGlideApp on every row build.
     */
    public void setDownloadIcons(ImageView downloadImageView, Button startWalkButton) {
        MyGlideApp.applyDrawable(downloadImageView, R.drawable.download_button);
        MyGlideApp.applyDrawable(startWalkButton, R.drawable.main_menu_walk_button);
    }

    /**
     * The highest owned chapter number drives every label here. Epic walks always offer the next
     * chapter as FREE. Other walks show FREE while AGCount is above 0 and Purchase otherwise, and
     * a non-epic walk with no chapters keeps the layout's own text. Example: chapterCount 5 with 2
     * owned gives "Chapter 3 of 5".
     */
    public void updateWalkButtons(final Walk walk, final WalkListAdapter.WalkCellViews cell) {
        final int maxDownloaded = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
        // If this chapter is a free walk
        if (walk.usesRawSteps) {
            // Example: usesRawSteps with 2 of 5 owned gives "Download\nChapter\n3 of 5 (FREE)";
            // with 5 of 5 owned the button is disabled at half alpha.
            if (maxDownloaded < walk.chapterCount) {
                cell.downloadView.setText("Download\nChapter\n" + (maxDownloaded + 1) + " of " + walk.chapterCount + " (FREE)");
            } else {
                cell.buttonLayout.setEnabled(false);
                cell.buttonLayout.setAlpha(0.5f);
                // Change text to indicate that the user owns all chapters
                cell.downloadView.setText("You Own All Chapters");
            }
            // Otherwise this is a purchased chapter
        } else {
            // Only if the user owns at least one chapter
            if (maxDownloaded != 0) {
                if (maxDownloaded < walk.chapterCount) {
                    // AGCount is read live from preferences, not from freeChapterCount, so a count
                    // saved by onFreeChaptersUpdated shows at the next row build.
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("AGCount", 0) > 0) {
                        // Give them the option to redeem
                        cell.downloadView.setText("Download\n Chapter\n" + (maxDownloaded + 1) + " of " + walk.chapterCount + " (FREE)");
                        // The FREE text gets four lines, while the Purchase text keeps the three
                        // lines set in getView.
                        cell.downloadView.setLines(4);
                    } else {
                        // Make them pay otherwise
                        cell.downloadView.setText("Purchase\n Chapter\n" + (maxDownloaded + 1) + " of " + walk.chapterCount);
                    }
                } else {
                    cell.buttonLayout.setEnabled(false);
                    cell.buttonLayout.setAlpha(0.5f);
                    cell.downloadView.setText("You Own All Chapters");
                }
            }
        }
        // If this is the starting chapter
        if (maxDownloaded == 0) {
            // With nothing owned, the start button is hidden and disabled and the status label is
            // hidden; otherwise both are shown and the button enabled.
            cell.chapterCountView.setVisibility(View.GONE);
            cell.startWalkButton.setVisibility(View.GONE);
            cell.startWalkButton.setEnabled(false);
            cell.startWalkButton.setAlpha(0.5f);
            // Otherwise
        } else {
            cell.chapterCountView.setVisibility(View.VISIBLE);
            cell.startWalkButton.setVisibility(View.VISIBLE);
            cell.startWalkButton.setEnabled(true);
            cell.startWalkButton.setAlpha(1);
        }
        // If we have at least one free chapter and at least one chapter downloaded
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("AGCount", 0) > 0 && maxDownloaded > 0 && maxDownloaded < walk.chapterCount && !walk.usesRawSteps) {
            // The badge appears only for walks without usesRawSteps that have free chapters left,
            // at least one chapter owned and at least one still to get. Example: AGCount 1 with 2
            // of 5 owned shows it; 5 of 5 owned hides it.
            cell.freeChapterView.setLines(2);
            cell.freeChapterView.setText("FREE Chapter \nAvailable!");
            // Horizontal padding is 5 density units and vertical 2; with density 3 that is 15 and
            // 6 px.
            cell.freeChapterView.setPadding((int) (5 * density), (int) (2 * density), (int) (5 * density), (int) (2 * density));
            cell.freeChapterView.setTextColor(Color.rgb(249, 188, 121));
            cell.freeChapterView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
            cell.freeChapterView.setAutoSizeTextTypeUniformWithConfiguration(6, 50, 1, 1);
            cell.freeChapterView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            // The badge bounces each time the row is built.
            ViewAnimations.bounce(cell.freeChapterView, null);
            cell.freeChapterView.setVisibility(View.VISIBLE);
            // Put the description further down
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cell.descriptionView.getLayoutParams();
            // With the badge shown the description sits 5 density units below its anchor; without
            // it, 30. With density 3 that is 15 px against 90 px.
            params.setMargins(0, (int) (5 * density), 0, 0);
            cell.descriptionView.setLayoutParams(params);
        } else {
            cell.freeChapterView.setVisibility(View.GONE);
            // Raise the description back up (if the free chapter is present)
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cell.descriptionView.getLayoutParams();
            params.setMargins(0, (int) (30 * density), 0, 0);
            cell.descriptionView.setLayoutParams(params);
        }
        setDownloadIcons(cell.downloadImageView, cell.startWalkButton);
        // Runs after the button setup, so updateProgressText can change the status label's
        // visibility set a few lines above.
        updateProgressText(cell.chapterCountView, walk, cell.descriptionView);
    }

    // Reloads walks from database

    public void loadWalks(boolean resetAdapter) {
        // The old list is emptied before the new reference is taken, so an adapter still holding
        // it shows no rows until a new adapter is set.
        walks.clear();
        walks = AppStorage.getDatabase(getApplicationContext()).getWalks();
        // Make sure we have all the info we need
        if (walks == null || walks.size() == 0 || walks.get(0).description == null || walks.get(0).description.equals("")) {
            // The data counts as incomplete when the list is empty or the first walk has no
            // description. This path only starts loadTales, and no new adapter is set, so the list
            // stays empty until a later rebuild.
            loadTales();
        } else {
            // Sort walks by availability of first chapter
            Collections.sort(walks, new Comparator<Walk>() {
                @Override
                public int compare(Walk o1, Walk o2) {
                    // First sort: walks whose first chapter is present go ahead; ties keep their
                    // order.
                    boolean o1HasFirst = RobinHoodSeeder.hasFirstChapter(getApplicationContext(), o1.walkId, 1);
                    boolean o2HasFirst = RobinHoodSeeder.hasFirstChapter(getApplicationContext(), o2.walkId, 1);
                    if (o1HasFirst && !o2HasFirst) {
                        return -1;
                    } else if (!o1HasFirst && o2HasFirst) {
                        return 1;
                    }
                    return 0;
                }
            });
            // Sort walks by epic distance
            Collections.sort(walks, new Comparator<Walk>() {
                @Override
                public int compare(Walk o1, Walk o2) {
                    // Second sort: walks without usesRawSteps come before those with it.
                    // Collections.sort is stable, so the first-chapter order survives inside each
                    // group. Example: A (raw, has first), B (not raw), C (not raw, has first)
                    // become A, C, B and then C, B, A.
                    if (!o1.usesRawSteps && o2.usesRawSteps) {
                        return -1;
                    } else if (o1.usesRawSteps && !o2.usesRawSteps) {
                        return 1;
                    }
                    return 0;
                }
            });
            // Make a new walk for the epic distance header
            for (Walk walk : walks) {
                if (walk.usesRawSteps) {
                    Walk epicWalk = new Walk();
                    epicWalk.name = "epic";
                    // The header Walk is inserted just before the first usesRawSteps walk; with no
                    // such walk there is no header.
                    walks.add(walks.indexOf(walk), epicWalk);
                    // The break is required: adding to the list during a for-each would make the
                    // next iteration throw ConcurrentModificationException.
                    break;
                }
            }


            scrollPosition = walksListView.getScrollY();
            // The adapter is built on the new list, matching the field that getView reads.
            walkAdapter = new WalkListAdapter(getApplicationContext(), walks);
            walksListView.setAdapter(walkAdapter);
            if (resetAdapter) {
                // resetAdapter also queues a full setupLayout, which builds another adapter on the
                // same list.
                refreshWalks.run();
            }
            walksListView.setScrollY(scrollPosition);
        }
    }

    // Shows the subscription price

    public void updatePriceLabel() {
        // Any failure, such as priceInfo or the popup views still being null, is swallowed,
        // leaving the button disabled at "?". setupSubscribePopup calls this again after building
        // the views, so a price that arrived earlier still appears.
        try {
            final String productId = priceInfo[0];
            final String price = priceInfo[1];
            priceLabel.setText(price);
            payButton.setEnabled(true);
            payButton.setAlpha(1);
            subscribeProgress.setVisibility(View.GONE);
        } catch(Exception e) {

        }
    }

    /**
     * Builds each row in code: walks get a freshly inflated cell with its labels, buttons and
     * listeners, and the header Walk gets a hand-built divider. convertView is never reused, so
     * each getView call inflates anew.
     */
    public class WalkListAdapter extends ArrayAdapter<Walk> {

        // The outer instance, for the helper classes that reach the activity as adapter.activity.
        final LibraryActivity activity = LibraryActivity.this;
        /**
         * Every built row is appended and nothing removes entries, so the list grows as rows are
         * scrolled back into view.
         */
        ArrayList<WalkCellViews> cells = new ArrayList<WalkCellViews>();

        /**
         * The super call takes the cell layout id, but getView is overridden, so ArrayAdapter's
         * own row inflation is never used.
         */
        public WalkListAdapter(Context c, ArrayList<Walk> objects) {
            super(c, R.layout.download_walks_cell, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Display metrics are read here only for the header's scaledDensity.
            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            View cellToInflate = convertView;
            // Get the walk object at this index
            final Walk walk = walks.get(position);
            View rowView;
            WalkListAdapter.WalkCellViews cell;
            RelativeLayout.LayoutParams outerWrapperParams;
            // Count epic walks
            int epicCount = 0;
            // Recounted on every getView call; used below to find the last regular walk.
            for (Walk w : walks) {
                if (w.usesRawSteps)
                    epicCount++;
            }
            // If this walk isn't the epic distance header
            if (!walks.get(position).name.equals("epic")) {
                // Make a wrapper for this
                LayoutInflater inflater = getLayoutInflater();
                // Any walk whose name is exactly "epic" is drawn as the header row, since the
                // check above is by name only.
                cell = new WalkListAdapter.WalkCellViews();
                cellsByWalkId.put(walk.walkId, cell);
                // Inflating with a null root drops the layout_ attributes of the cell's root view,
                // so they have no effect on the row.
                rowView = inflater.inflate(R.layout.download_walks_cell, null, true);
                cell.wrapperLayout = rowView.findViewById(R.id.wrapperLayout);
                cell.walkNameView = (AppCompatTextView) rowView.findViewById(R.id.walkNameTextView);
                cell.chapterCountView = (AppCompatTextView) rowView.findViewById(R.id.chapterCountTextView);
                cell.descriptionView = (AppCompatTextView) rowView.findViewById(R.id.descriptionTextView);
                cell.downloadView = (AppCompatTextView) rowView.findViewById(R.id.downloadTextView);
                cell.creditsView = (AppCompatTextView) rowView.findViewById(R.id.walkCreditsTextView);
                cell.parentLayout = (RelativeLayout) rowView.findViewById(R.id.parentRelativeLayout);
                cell.rootCellLayout = (RelativeLayout) rowView.findViewById(R.id.rootCellLayout);
                cell.audioIconView = (ImageView) rowView.findViewById(R.id.waypointAudioIcon);
                cell.bottomLayout = (RelativeLayout) rowView.findViewById(R.id.bottomLayout);
                cell.rightSideLayout = rowView.findViewById(R.id.rightSideLayout);
                cell.buttonLayout = rowView.findViewById(R.id.buttonLayout);
                cell.downloadImageView = rowView.findViewById(R.id.downloadImageView);
                cell.startWalkButton = rowView.findViewById(R.id.startWalkButton);
                cell.freeChapterView = rowView.findViewById(R.id.freeChapterTextView);

                cellToInflate = rowView;
                if (landscape) {
                    adjustCellLandscape(cell, cellToInflate);
                } else {
                    adjustCellPortrait(cell, cellToInflate);
                }
                // Example: density 3 gives padding 30, so parentLayout gets 51 px left, 45 top, 36
                // right and 60 bottom.
                int padding = (int) (density * 10);
                cell.wrapperLayout.setBackgroundResource(R.drawable.cream_black_rounded_border_no_padding);
                // Don't clip this so we can manually set margins
                ViewAnimations.disableClipToAncestors(cell.downloadImageView);
                if (landscape) {
                    // Show the audio icon next to the walk name so it can float around
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cell.walkNameView.getLayoutParams();
                    params.removeRule(RelativeLayout.START_OF);
                    cell.walkNameView.setLayoutParams(params);
                    // In landscape the walk name no longer ends at the icon. The 30 dp icon is
                    // placed after the name with a -30 dp start margin, so it overlaps the name's
                    // end.
                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (density * 30), (int) (density * 30));
                    iconParams.setMargins(-(int) (density * 30), 0, 0, 0);

                    iconParams.addRule(RelativeLayout.END_OF, cell.walkNameView.getId());
                    cell.audioIconView.setLayoutParams(iconParams);
                }
                // Prepare each text item in the cell layout
                // Make created by box two lines
                cell.creditsView.setTextColor(Color.rgb(43, 43, 43));
                // The credits use the italic style of the same font.
                cell.creditsView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"), Typeface.ITALIC);
                cell.creditsView.setAutoSizeTextTypeUniformWithConfiguration(6, 50, 1, 1);
                cell.creditsView.setGravity(Gravity.START);
                cell.creditsView.setLines(2);
                // Make the text to the right of the download icon three lines
                cell.downloadView.setTextColor(Color.rgb(43, 43, 43));
                cell.downloadView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
                cell.downloadView.setAutoSizeTextTypeUniformWithConfiguration(6, 50, 1, 1);
                cell.downloadView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                cell.downloadView.setGravity(Gravity.CENTER);
                cell.downloadView.setLines(3);

                // Prepare
                cell.walkNameView.setText(walk.name);
                cell.walkNameView.setTextColor(Color.rgb(43, 43, 43));
                // setTextSize(32) is only a starting value; autosize on the next lines picks the
                // size within 6 to 50 dp.
                cell.walkNameView.setTextSize(32);
                cell.walkNameView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
                cell.walkNameView.setAutoSizeTextTypeUniformWithConfiguration(6, 50, 1, 1);
                int maxChapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(getApplicationContext()).getChapters(walk.walkId));
                // updateWalkButtons fills the download, start and badge views before credits and
                // listeners are set.
                updateWalkButtons(walk, cell);
                // If this walk contains audio
                try {
                    // The walk-to-audio-chapters map saved by walksListener decides the credits
                    // and the audio icon. A non-null entry shows the icon tagged with the row
                    // position, and two specific walk ids get two-line credits; a missing entry or
                    // any failure hides the icon and uses the one-line credit.
                    HashMap<String, ArrayList<Integer>> chapterList = WalkProgress.loadWalksChaptersWithAudio(getApplicationContext());
                    // Check that this walk had audio
                    if (chapterList.get(walk.walkId) != null) {
                        cell.audioIconView.setTag(position);
                        MyGlideApp.applyDrawable(cell.audioIconView, R.drawable.audio_icon_black);
                        // Set an override for this tale
                        if (walk.walkId.equals("-LoudvdgM7yyjnpH8vv3")) {
                            cell.creditsView.setText("Audio by Morgan Hale,\nWritten by Jamie Reed");
                            cell.creditsView.setLines(2);
                        } else {
                            // Set an override for this tale
                            if (walk.walkId.equals("-LoueH1m_ZpaAJL8qPGG")) {
                                cell.creditsView.setText("Audio by Taylor Brook,\nWritten by Jamie Reed");
                                cell.creditsView.setLines(2);
                            } else {
                                cell.creditsView.setText("Written by Jamie Reed");
                                cell.creditsView.setLines(1);
                            }
                        }
                    } else {
                        cell.creditsView.setText("Written by Jamie Reed");
                        cell.creditsView.setLines(1);
                        cell.audioIconView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    cell.creditsView.setText("Written by Jamie Reed");
                    cell.creditsView.setLines(1);
                    cell.audioIconView.setVisibility(View.GONE);
                }
                // If the user clicks a chapter button
                cell.startWalkButton.setOnClickListener(new ChapterClickListener(this, walk, cell));
                // If the user clicks the redeem button

                final boolean[] redeemButtonPressed = {false};
                // A fresh redeemButtonPressed array is made per row build and shared only with
                // this row's RedeemClickListener, so a rebuilt row starts unpressed.
                cell.buttonLayout.setOnClickListener(new RedeemClickListener(this, redeemButtonPressed, cell, walk));

                // Use the walk's description
                String description = walk.description;
                // A null description gets placeholder text; an empty string is shown as it is.
                if (description == null) {
                    description = "There is no description for this walk.";
                    cell.descriptionView.setText(description);
                } else {
                    cell.descriptionView.setText(description);
                }

                cell.descriptionView.setTextColor(Color.rgb(43, 43, 43));
                cell.descriptionView.setTextSize(16);
                cell.descriptionView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
                // Text that does not fit is cut with an ellipsis at the end.
                cell.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                // regular -> big -> maximised -> regular
                final int[] descriptionSizeLevel = {0};
                // Taps cycle the description through 16, 21 and 26 sp and back to 16. The level
                // lives in a one-element array per row build, so a rebuilt row starts at 16 again.
                cell.descriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If description is maximised
                        if (descriptionSizeLevel[0] == 2) {
                            // Set description to regular size
                            cell.descriptionView.setTextSize(16);
                            descriptionSizeLevel[0] = 0;
                            // If description is big
                        } else if (descriptionSizeLevel[0] == 1) {
                            // Set description size to huge
                            cell.descriptionView.setTextSize(26);
                            descriptionSizeLevel[0] = 2;
                        } else if (descriptionSizeLevel[0] == 0) {
                            cell.descriptionView.setTextSize(21);
                            descriptionSizeLevel[0] = 1;
                        }
                    }
                });
                // If this is the last walk in the list
                if (position == walks.size() - 1) {
                    // Make it not clip the bottom
                    outerWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // The last row gets a 20 px bottom margin, not scaled by density, and a top
                    // margin of 0.
                    outerWrapperParams.setMargins(0, 0, 0, 20);
                    cell.wrapperLayout.setLayoutParams(outerWrapperParams);
                } else {

                    // If this walk is in the middle
                    if (position != 0) {
                        // Rows between the first and last get a top margin of 20 density units;
                        // the first row keeps the inflated default.
                        outerWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        outerWrapperParams.setMargins(0, (int) (density * 20), 0, 0);
                        cell.wrapperLayout.setLayoutParams(outerWrapperParams);
                    }
                }
                // If this is the last regular distance walk
                if (position == walks.size() - epicCount - 1 - 1) {
                    // Make it not clip the bottom
                    outerWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Example: five regular walks, the header and two raw walks give size 8; with
                    // the header not counted as raw, epicCount is 2 and index 8 - 2 - 2 = 4, the
                    // fifth regular walk, gets 20 density units above and 20 px below.
                    outerWrapperParams.setMargins(0, (int) (density * 20), 0, 20);
                    cell.wrapperLayout.setLayoutParams(outerWrapperParams);
                }
                // Retain padding for all designs

                cell.parentLayout.setPadding((int) (padding * 1.7), (int) (1.5 * padding), (int) (padding * 1.2), padding * 2);
                this.cells.add(cell);

            } else {
                // If this is the epic distance header
                LinearLayout epicHeader = new LinearLayout(LibraryActivity.this);
                // Vertical padding is 3 scaled-density units; with scaledDensity 3 that is 9 px
                // above and below the label and lines.
                LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                epicHeader.setLayoutParams(wrapperParams);
                float sp = displayMetrics.scaledDensity;
                epicHeader.setPadding(0, (int) (sp * 3), 0, (int) (sp * 3));

                ImageView leftLine = new ImageView(LibraryActivity.this);
                LinearLayout.LayoutParams leftLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                leftLineParams.weight = 3;
                leftLine.setLayoutParams(leftLineParams);
                MyGlideApp.applyDrawable(leftLine, R.drawable.diamond_line);
                epicHeader.addView(leftLine);

                TextView label = new AppCompatTextView(LibraryActivity.this);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                labelParams.weight = 2;
                label.setGravity(Gravity.CENTER);
                label.setLayoutParams(labelParams);
                label.setText("Epic Distance");
                label.setTextSize(24);
                label.setShadowLayer(4, 0, 0, Color.BLACK);
                label.setTextColor(Color.rgb(249, 242, 221));
                label.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
                epicHeader.addView(label);

                ImageView rightLine = new ImageView(LibraryActivity.this);
                LinearLayout.LayoutParams rightLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                rightLineParams.weight = 3;
                rightLine.setLayoutParams(rightLineParams);
                MyGlideApp.applyDrawable(rightLine, R.drawable.diamond_line);
                epicHeader.addView(rightLine);


                // The header is returned in place of any recycled view.
                cellToInflate = epicHeader;

            }
            return cellToInflate;
        }

        /**
         * Holds the views of one inflated row so updateWalkButtons and the listeners can reach
         * them; cells and cellsByWalkId keep these holders after the row is built.
         */
        class WalkCellViews {
            public AppCompatTextView descriptionView, walkNameView, chapterCountView,
            downloadView, creditsView;
            public AppCompatTextView freeChapterView;
            public Button startWalkButton;
            public RelativeLayout parentLayout, rootCellLayout, wrapperLayout, bottomLayout, rightSideLayout;
            public LinearLayout buttonLayout;
            public ImageView audioIconView, downloadImageView;

            /**
             * The private constructor is still reachable from the enclosing adapter, the only
             * place cells are created.
             */
            private WalkCellViews() {
            }
        }

    }

    public void showEpicDistanceInfo() {
        // Only subscribers see the extra words " for non-subscribers" in the ad notice.
        showDialog("Epic Distance", "This walk's epic distance - that means it's less story and more steps. \r\n\r\nWe serve ads" + (AppStorage.hasSubscription(getApplicationContext()) ? " for non-subscribers" : "") + ", but it's free to download.", true);
    }

    /**
     * Rebuilds the entire screen: it sets the content view again, re-reads screen size and
     * density, finds or creates every view, sizes them, sets a new adapter on the current walks,
     * builds the subscribe popup, may start first-walk seeding, and hides the overlay. Views from
     * an earlier call are dropped, so fields always point at the newest ones.
     */
    @SuppressLint("RestrictedApi")
    public void setupLayout() {
        freeChapterCount = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("AGCount", 0);
        // Setting the content view again replaces the whole hierarchy, so every view found below
        // is new and listeners on old views are gone.
        setContentView(R.layout.activity_download_walks);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // Capture density for scaling text
        density = displayMetrics.scaledDensity;
        // Determine landscape layout
        if (screenHeight > screenWidth) {
            // landscape is true when the screen is at least as wide as it is tall, and every sizing
            // branch below uses the flag with that meaning. A 1080 × 1920 screen (width × height)
            // gives false.
            landscape = false;
        } else {
            landscape = true;
        }

        // Find the views
        rootView = (RelativeLayout) findViewById(R.id.rootView);

        backgroundImage = (ImageView) findViewById(R.id.background);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        titleLabel = (AppCompatTextView) findViewById(R.id.titleLabel);
        optionsButton = (Button) findViewById(R.id.optionsButton);
        walksListView = (ListView) findViewById(R.id.walksListView);
        walksListViewWrapper = (RelativeLayout) findViewById(R.id.walksListViewWrapper);
        // slowProgressBar is the inherited field behind showLoading and hideLoading.
        slowProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        subscribeProgress = (ProgressBar) findViewById(R.id.progressBar2);
        readMorePopupLayout = (RelativeLayout) findViewById(R.id.readMorePopupLayout);
        // These four popup views are created here and replaced again further down before use.
        readMoreTitle = new AppCompatTextView(LibraryActivity.this);
        readMoreScroll = new ScrollView(LibraryActivity.this);
        readMoreContent = new RelativeLayout(LibraryActivity.this);
        readMoreText = new AppCompatTextView(LibraryActivity.this);
        subscribePopupLayout = (RelativeLayout) findViewById(R.id.subscribePopupLayout);

        // Sort out list view layout
        walksListView.setDivider(null);
        // Dividers are removed; row spacing comes from the margins set in getView.
        walksListView.setDividerHeight(0);
        // Set main background Image
        MyGlideApp.applyDrawable(backgroundImage, landscape ? R.drawable.purple_background_landscape : R.drawable.purple_background);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Set top bar background and dimensions
        int topRelativeLayoutHeight = landscape ? screenHeight / 8 : screenHeight / 16;
        // Example with landscape false on 1080 × 1920: the bar is 1920 / 16 = 120 px tall.
        RelativeLayout.LayoutParams topRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, topRelativeLayoutHeight);
        topRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Example with landscape false: a top margin of 1920 / 27.7, which is 69 px after
        // truncation.
        topRelativeLayoutParams.setMargins(0, landscape ? 0 : (int) (screenHeight / 27.7), 0, 0);
        topBar.setLayoutParams(topRelativeLayoutParams);
        // sideMarginSize feeds only the title label's width below.
        int sideMarginSize = landscape ? screenHeight / 8 : screenHeight / 16;
        int listViewOffset = (int) (screenWidth * 0.1125);
        // Size the menu buttons
        int menuButtonSize = (int) (((landscape ? screenHeight : screenWidth) * 0.1));
        // Sets both the options button's width and height. Example with landscape false on 1080 ×
        // 1920: 121 × 1.3 gives a 157 px square, and menuButtonSize is 108 px.
        int optionsButtonSize = (int) ((landscape ? screenHeight / 10 : listViewOffset) * 1.3);
        RelativeLayout.LayoutParams optionsButtonParams = new RelativeLayout.LayoutParams(optionsButtonSize, optionsButtonSize);
        optionsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        optionsButtonParams.setMargins(0, (int) (density * 5), (int) (density * 5), 0);
        // Example with density 3: the options button sits 15 px from the top and right.
        optionsButton.setLayoutParams(optionsButtonParams);
        // On clicking settings
        MyGlideApp.applyDrawable(optionsButton, R.drawable.drop_down_chevron);
        // The button toggles the menu; touches on it pass through dispatchTouchEvent even while
        // the menu is open.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If menu already open
                if (menuOpen) {
                    closeOptionsMenu(null);
                } else {
                    // Bounce options button
                    ViewAnimations.pulse(optionsButton, null);
                    // Slide in options menu
                    showOptionsMenu();
                }

            }
        });
        // Set options button layer
        ViewCompat.setElevation(optionsButton, 20.0F);

        // Create options menu

        optionsMenu = new RelativeLayout(getApplicationContext());
        // The menu is as wide as the options button and 3.4 menu buttons tall. Example on 1080 ×
        // 1920: 157 × 367 px.
        RelativeLayout.LayoutParams optionsMenuParams = new RelativeLayout.LayoutParams(optionsButtonSize, (int) (menuButtonSize * 3.4));
        optionsMenuParams.addRule(RelativeLayout.BELOW, optionsButton.getId());
        optionsMenuParams.addRule(RelativeLayout.LEFT_OF, optionsButton.getId());

        // With LEFT_OF, a right margin of minus the button width moves the menu under the button,
        // and the negative top margin of half the button tucks its top behind it. Example: a 157
        // px button gives -78 on top and -157 on the right.
        optionsMenuParams.setMargins(0, -(optionsButtonSize / 2), -optionsButtonSize, 0);

        optionsMenu.setLayoutParams(optionsMenuParams);
        optionsMenu.setBackgroundResource(R.drawable.black_cream_rounded_border_thick);

        optionsMenu.setVisibility(View.GONE);
        // Added to rootView in this build above the list; the options button's elevation and
        // bringToFront in showOptionsMenu keep the button drawn over it.
        rootView.addView(optionsMenu);

        // Create help button
        helpButton = new Button(LibraryActivity.this);
        RelativeLayout.LayoutParams helpbuttonParams = new RelativeLayout.LayoutParams(menuButtonSize, menuButtonSize);
        // The help button starts half an options-button size down, below the part of the menu
        // hidden behind the button.
        helpbuttonParams.setMargins(0, optionsButtonSize / 2, 0, 0);
        helpbuttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        helpButton.setLayoutParams(helpbuttonParams);
        MyGlideApp.applyDrawable(helpButton, R.drawable.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounce this button
                ViewAnimations.pulse(helpButton, new Runnable() {
                    // After the pulse, the read-more popup is scrolled to the top, given the
                    // library help text, faded in and forced visible.
                    @Override
                    public void run() {
                        // Show help dialog
                        readMoreScroll.scrollTo(0, 0);
                        readMoreTitle.setText("Library!");
                        readMoreText.setText("\nThis is the page where you pick which story you'd like to follow.\n\nYou can see your available tales below. To choose a tale tap it to get started. You can see the progress you've made by looking at the number of waypoints that you've completed. There are several chapters in a tale, and roughly 10-14 waypoints in a chapter.\n\nCan't see a quest to your taste? There's plently of different adventures available. To download more tales, tap the 'Download' or 'Purchase' button in each tale box. The first chapter on each tale is free, other chapters are purchased.\n\nEpic distance tales are incredibly long and not for the faint of heart. Unlike their counterparts, these tales are made to reflect real adventure lengths and can take months to complete - with weeks between stops. Additionally, all chapters are free to download.\n\nIf your tales aren't how you left them or something isn't working right, try refreshing them by clicking the refresh button in the menu at the rop right of the screen.");
                        ViewAnimations.fadeIn(readMorePopupLayout, new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        readMorePopupLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        optionsMenu.addView(helpButton);
        ViewAnimations.disableClipToLevels(helpButton, 1);

        // Create refresh button
        refreshButton = new Button(LibraryActivity.this);
        RelativeLayout.LayoutParams refreshButtonParams = new RelativeLayout.LayoutParams(menuButtonSize, menuButtonSize);
        refreshButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The refresh button sits one help button plus a fifth of one below the help button's top.
        // Example: 78 + 108 + 21 = 207 px from the top of the menu.
        refreshButtonParams.setMargins(0, (int) (optionsButtonSize / 2 + menuButtonSize + menuButtonSize / 5), 0, 0);
        refreshButton.setLayoutParams(refreshButtonParams);
        MyGlideApp.applyDrawable(refreshButton, R.drawable.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounce this button
                ViewAnimations.disableClipToLevels(refreshButton, 1);
                // The pulse finishes before the confirmation is posted to the main thread.
                ViewAnimations.pulse(refreshButton, new Runnable() {
                    @Override
                    public void run() {
                        // Run this on the UI thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Show confirm dialog
                                showConfirmDialog("Force refresh?", "You can only refresh once every 24 hours.", new Runnable() {
                                    @Override
                                    public void run() {
                                        // If > 1 rate limited calls have been made
                                        if (AppStorage.countRecentCalls("getAchievementsCount", getApplicationContext()) >= 1) {
                                            // One recorded call counted by AppStorage under
                                            // "getAchievementsCount" refuses the refresh; the call
                                            // is recorded only once the fetch callback runs.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Show a dialog
                                                    showDialog("Refresh limit reached", "You can only refresh once every 24 hours.", true);
                                                }
                                            });
                                            // If < 1 rate limited calls have been made
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showLoading();
                                                    showSlowProgressMessage(null, 50, "Refreshing...", false);
                                                }
                                            });
                                            // fetching is raised before the forced fetch, the
                                            // third argument true, as in the sign-in path.
                                            FetchWalksTask.fetching = true;
                                            WalkProgress.fetchWalks(getApplicationContext(), walksListener, true, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The refresh is counted once the fetch callback
                                                    // runs, then progression is synced; success rebuilds
                                                    // the list with the scroll offset kept, and failure
                                                    // shows a connection dialog.
                                                    AppStorage.recordRateLimitedCall("getAchievementsCount", getApplicationContext(), 1);
                                                    // Sync progression to server with callback for success
                                                    WalkProgress.syncProgressionToServer(AppStorage.getDatabase(getApplicationContext()), getApplicationContext(), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scrollPosition = walksListView.getScrollY();
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    refreshWalks.run();
                                                                    walksListView.setScrollY(scrollPosition);
                                                                    hideLoading();
                                                                }
                                                            });

                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    hideLoading();
                                                                    showDialog("Connection failed", "Please check your internet connection and try again later.", true);
                                                                }
                                                            });


                                                        }
                                                    }, false, null);
                                                }
                                            });


                                        }
                                    }
                                }, null, true);
                            }
                        });
                    }
                });
            }
        });
        optionsMenu.addView(refreshButton);

        // Make title label
        int titleLabelWidth = screenWidth - (sideMarginSize * 2 + 35 + (int) (density * 5) + 40);
        // Example on 1080 × 1920 with density 3: 1080 - (2 × 120 + 35 + 15 + 40) gives a 750 px
        // wide title.
        RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(titleLabelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (!landscape) {
            // In portrait the title also gets 20 px side margins.
            titleLabelParams.setMargins(20, 0, 20, 0);
        }
        titleLabel.setLayoutParams(titleLabelParams);
        titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextColor(Color.rgb(249, 242, 221));
        titleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setShadowLayer(6, 2, 2, Color.BLACK);
        // Autosize from 10 to 80 dp in 1 dp steps lets the title shrink to fit its box.
        titleLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, 1);

        // Set layout parameters for wrapper and listview
        RelativeLayout.LayoutParams walkListViewWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list wrapper sits below the top bar and fills the rest of the root view minus the
        // margins set next.
        walkListViewWrapperParams.addRule(RelativeLayout.BELOW, topBar.getId());
        // Sides are 12% of the width when landscape is true and width / 35 otherwise; top and
        // bottom are height / 45. Example: 1920 × 1080 with landscape true gives 230 px at each
        // side and 24 px at top and bottom.
        walkListViewWrapperParams.setMargins(landscape ? (int) (screenWidth * 0.12) : screenWidth / 35, screenHeight / 45, landscape ? (int) (screenWidth * 0.12) : screenWidth / 35, screenHeight / 45);
        walksListViewWrapper.setLayoutParams(walkListViewWrapperParams);

        RelativeLayout.LayoutParams walksListViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        walksListView.setLayoutParams(walksListViewParams);
        // Apply adapter (this will populate the list view)
        walkAdapter = new WalkListAdapter(getApplicationContext(), walks);
        // On the first onCreate pass walks is still empty, so this adapter shows nothing until
        // loadWalks sets a new one.
        walksListView.setAdapter(walkAdapter);

        // Inset the read more popup
        RelativeLayout.LayoutParams readMorePopupLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Landscape true uses 21% of the width at each side and 8% of the height at top and bottom;
        // otherwise 6% and 20%.
        readMorePopupLayoutParams.setMargins((int) (screenWidth * (landscape ? 0.21 : 0.06)), landscape ? (int) (screenHeight * 0.08) : (int) (screenHeight * 0.2), (int) (screenWidth * (landscape ? 0.21 : 0.06)), landscape ? (int) (screenHeight * 0.08) : (int) (screenHeight * 0.2));
        readMorePopupLayout.setLayoutParams(readMorePopupLayoutParams);
        readMorePopupLayout.setPadding((int) (density * 5), (int) (density * 5), (int) (density * 5), (int) (density * 5));
        // The popup starts hidden; the help button shows it and dispatchTouchEvent hides it.
        readMorePopupLayout.setVisibility(View.GONE);
        readMorePopupLayout.setBackgroundResource(R.drawable.black_cream_rounded_border);
        // Matches the vertical margins set above. Example: 1920 × 1080 with landscape true gives
        // margins of 86 px, popupHeight 908 and titleHeight 108.
        int popupHeight = screenHeight - (landscape ? (int) (screenHeight * 0.08) : (int) (screenHeight * 0.2))
                - (landscape ? (int) (screenHeight * 0.08) : (int) (screenHeight * 0.2));
        int padding = (int) (density * 5);
        // Add padding so text doesn't butt against border
        // Create a scrollview in popup layout
        readMoreScroll = new ScrollView(this);
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollViewParams.setMargins(padding, padding, padding, padding);
        readMoreScroll.setLayoutParams(scrollViewParams);
        // The scroll view and content created here replace the ones made near the top of this
        // method.
        readMorePopupLayout.addView(readMoreScroll);
        // Create a relativelayout in scrollview
        readMoreContent = new RelativeLayout(LibraryActivity.this);
        RelativeLayout.LayoutParams readMoreContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        readMoreContent.setLayoutParams(readMoreContentParams);
        readMoreScroll.addView(readMoreContent);
        // Create readmore title label inside popup layout

        int titleHeight = (int) (popupHeight * 0.12);
        readMoreTitle = new AppCompatTextView(LibraryActivity.this);
        RelativeLayout.LayoutParams readMoreTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
        readMoreTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        readMoreTitleParams.setMargins(0, (int) (density * 5), 0, 0);
        readMoreTitle.setLayoutParams(readMoreTitleParams);
        readMoreTitle.setTextColor(Color.rgb(249, 242, 221));
        readMoreTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        readMoreTitle.setGravity(Gravity.CENTER);
        readMoreTitle.setAutoSizeTextTypeUniformWithConfiguration(10, 60, 1, 1);
        readMoreContent.addView(readMoreTitle);
        // Create feedback button
        int feedbackWidth = (int) ((landscape ? screenHeight : screenWidth) * 0.3);
        // The width is 30% of the height when landscape is true and 30% of the width otherwise; the
        // height is half the width. Example: 1920 × 1080 with landscape true gives 324 × 162 px.
        int feedbackHeight = (int) (feedbackWidth * 0.5);
        int feedbackMarginTop = (int) (density * 30);
        // The feedback button sits under the title inside the scrolling content.
        feedbackButton = new AppCompatButton(LibraryActivity.this);
        RelativeLayout.LayoutParams feedbackButtonParams = new RelativeLayout.LayoutParams(feedbackWidth, feedbackHeight);
        // Top margin is 10 density units plus the title height. Example with density 3 and
        // titleHeight 108: 138 px.
        feedbackButtonParams.setMargins(0, (int) (density * 10) + titleHeight, 0, 0);
        feedbackButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        feedbackButton.setLayoutParams(feedbackButtonParams);
        feedbackButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        feedbackButton.setTextColor(Color.rgb(43, 43, 43));
        feedbackButton.setText("Give Feedback");
        feedbackButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        feedbackButton.setAllCaps(false);
        feedbackButton.setLines(2);
        feedbackButton.setAutoSizeTextTypeUniformWithConfiguration(8, 28, 1, 1);
        feedbackButton.setBackgroundResource(R.drawable.cream_black_rounded_border);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new AlertDialog holding an EditText for the message.
                final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryActivity.this);
                builder.setTitle("Feedback");
                builder.setMessage("Enter Feedback");
                final EditText message = new EditText(LibraryActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                message.setLayoutParams(lp);


                builder.setView(message);

                // dialog and r are one-element arrays so the button listeners, created before
                // either object exists, can reach them. r[0] is assigned right after show()
                // returns, before the user can press Send.
                final AlertDialog[] dialog = {null};
                final Runnable[] r = {null};

                // AlertDialog dismisses itself after a button click; Send then posts r[0], which
                // fetches an ID token and sends the text.
                builder.setPositiveButton("Send",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Send the feedback

                                if (r[0] != null)
                                    new Handler(Looper.getMainLooper()).post(r[0]);
                            }
                        });
                builder.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Close cancels the dialog without sending anything.
                                dialog[0].cancel();
                            }
                        });
                dialog[0] = builder.show();
                //creating a runnable to send feedback
                r[0] = new Runnable() {
                    @Override
                    public void run() {
                        //Get token on runnable to send feedback
                        AuthTokenHelper.getIdToken(new AuthTokenHelper.TokenCallback() {
                            @Override
                            public void onTokenError(String e) {
                                Toast.makeText(LibraryActivity.this, "No internet connection, feedback failed to send", Toast.LENGTH_LONG).show();
                                FirebaseCrashlytics.getInstance().log("Failed to get ID token: \n" + e);
                            }
                            @Override
                            public void onToken(String token) {
                                // The token and text are passed to SendFeedbackTask.execute in
                                // that order; any exception while starting it is logged to
                                // Crashlytics and printed.
                                try {
                                    // Falls back to "my feedback" when the EditText returns no
                                    // text object.
                                    String text = "my feedback";
                                    if(message.getText() != null)
                                        text = message.getText().toString();

                                    // Send the feedback with the token
                                    new SendFeedbackTask(new Runnable() {
                                        @Override
                                        public void run() {


                                            // On success the dismissal and the thanks toast are
                                            // posted to the main thread.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog[0].dismiss();
                                                    Toast.makeText(LibraryActivity.this, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }).execute(token, text);
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().log("executeWithToken failed");
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
            }
        });
        readMoreContent.addView(feedbackButton);


        // Create readmore content inside popup layout
        readMoreText = new AppCompatTextView(LibraryActivity.this);
        RelativeLayout.LayoutParams readMoreTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Add padding so text doesn't butt against border
        readMoreTextParams.setMargins(0, titleHeight + feedbackHeight + (int) (density * 10), 0, (int) (density * 10) + feedbackMarginTop + feedbackHeight);
        // The top margin clears the title, the feedback button and 10 density units; the bottom
        // margin leaves room for the tutorial container plus 10 density units. Example with
        // density 3, titleHeight 108 and feedbackHeight 162: 300 px on top and 282 px below.
        readMoreText.setLayoutParams(readMoreTextParams);
        readMoreText.setPadding((int) (density * 5), 0, (int) (5 * density), (int) (density * 20));

        readMoreText.setTextColor(Color.rgb(249, 242, 221));
        readMoreText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        readMoreText.setTextSize(18);
        readMoreContent.addView(readMoreText);
        readMorePopupLayout.setVisibility(View.GONE);



        // Create a layout to hold tutorial button
        RelativeLayout tutorialButtonContainer = new RelativeLayout(LibraryActivity.this);
        // The container is as wide as the feedback button and 30 density units taller, pinned to
        // the bottom centre of the content; the tutorial button sits at its top, leaving the 30
        // units of space below it.
        RelativeLayout.LayoutParams tutorialContainerParams = new RelativeLayout.LayoutParams(feedbackWidth, feedbackMarginTop + feedbackHeight);
        tutorialContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tutorialContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tutorialButtonContainer.setLayoutParams(tutorialContainerParams);
        readMoreContent.addView(tutorialButtonContainer);

        // Create a tutorial button in popup layout
        tutorialButton = new AppCompatButton(LibraryActivity.this);
        tutorialButton = new AppCompatButton(LibraryActivity.this);
        RelativeLayout.LayoutParams tutorialButtonParams = new RelativeLayout.LayoutParams(feedbackWidth, feedbackHeight);
        tutorialButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tutorialButton.setLayoutParams(tutorialButtonParams);
        tutorialButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        tutorialButton.setTextColor(Color.rgb(43, 43, 43));
        tutorialButton.setText("Show Tutorial Again");
        tutorialButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tutorialButton.setAllCaps(false);
        tutorialButton.setLines(2);
        tutorialButton.setAutoSizeTextTypeUniformWithConfiguration(8, 28, 1, 1);
        tutorialButton.setBackgroundResource(R.drawable.cream_black_rounded_border);
        tutorialButtonContainer.addView(tutorialButton);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to tutorial
                Intent tutorialIntent = new Intent(LibraryActivity.this, TutorialActivity.class);
                LibraryActivity.this.startActivity(tutorialIntent);
            }
        });

        // Enable subscribe popup
        setupSubscribePopup();

        // Seed the first walk if it hasn't been seeded already
        if (WalkProgress.getChapterCountDownloaded(getApplicationContext()) == 0 && !RobinHoodSeeder.hasFirstChapter(getApplicationContext(), RobinHoodSeeder.getRobinHoodId(), 1) && !seedingInProgress) {
            // Runs only when no chapter has been downloaded, the seeded walk lacks its first
            // chapter, and no seeding is in progress. Raising seedingInProgress keeps later
            // rebuilds from starting it again.
            seedingInProgress = true;
            // We want to pre-emptively make sure the connection can see the server first
            NetworkState.reachable = false;
            // The reachability flag is reset before the probe starts, so a true value left from an
            // earlier probe does not count.
            new NetworkState().execute();
            // Wait 2 secs
            new Handler().postDelayed(new Runnable() {
                // Checked 2 s after the probe starts. A reachable server ends the check without
                // seeding; otherwise the overlay and "Trying to connect..." appear and the flag is
                // checked again 2 s later.
                @Override
                public void run() {
                    // If we did not reach the server
                    if (!NetworkState.reachable) {
                        // Show loading symbol
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                                showSlowProgressMessage(null, 50, "Trying to connect...", false);
                            }
                        });
                        // Wait 2 secs
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // If we got a response
                                if (NetworkState.reachable) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                        }
                                    });
                                } else {
                                    // Seeding happens only when the server is still unreachable
                                    // after about 4 s and the seeded walk still lacks its first
                                    // chapter.
                                    if (!RobinHoodSeeder.hasFirstChapter(getApplicationContext(), RobinHoodSeeder.getRobinHoodId(), 1)) {
                                        // Seed walk
                                        RobinHoodSeeder.seedRobinHood(getApplicationContext(), new Runnable() {
                                            @Override
                                            public void run() {
                                                // seedingInProgress is lowered here when seeding
                                                // finishes, or earlier when the first probe
                                                // succeeds.
                                                seedingInProgress = false;
                                                // Reload the walks
                                                scrollPosition = walksListView.getScrollY();
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // After seeding, the list is reloaded with a full
                                                        // rebuild and the overlay is hidden.
                                                        loadWalks(true);
                                                        walksListView.setScrollY(scrollPosition);
                                                        // Hide loading symbol
                                                        hideLoading();
                                                    }
                                                });
                                            }
                                        });

                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                            }
                                        });
                                    }
                                }
                            }
                        }, 2 * 1000);
                    } else {
                        seedingInProgress = false;
                    }
                }
            }, 2 * 1000);
        }

        // Hide the loading overlay
        hideLoading();
    }
    /**
     * slowProgressBar is found by setupLayout, so this needs setupLayout to have run.
     */
    public void showLoading() {
        slowProgressBar.setVisibility(View.VISIBLE);
    }
    /**
     * Intercepts touches before any view sees them and checks three states in order: the read-more
     * popup, the open options menu, then the subscribe popup. Only the first state that applies
     * handles an event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch anywhere
        if (readMorePopupLayout.getVisibility() == View.VISIBLE && !isPointInView(readMorePopupLayout, (int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A press outside the read-more popup fades it out and is consumed, so the view under
            // the finger never gets it; presses inside, and other event types, fall through to the
            // checks below.
            ViewAnimations.fadeOut(readMorePopupLayout, new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            readMorePopupLayout.setVisibility(View.GONE);
                        }
                    });

                }
            });


            return true;
            // Otherwise if we are touching anywhere on the screen when the menu is open
        } else if (menuOpen) {
            // If we are clicking on the menu options button
            if (isPointInView(optionsButton, (int) ev.getX(), (int) ev.getY())) {
                // Touches on the options button reach it normally, so its own listener closes the
                // menu.
                return super.dispatchTouchEvent(ev);
            }
            // Otherwise if we can close the menu
            closeOptionsMenu(null);
            // If we are clicking on the options menu
            if (isPointInView(optionsMenu, (int) ev.getX(), (int) ev.getY())) {
                // Touches on the menu still reach its buttons. Example: a press on the refresh
                // button closes the menu and reaches the button; the release arrives with menuOpen
                // already false and passes through the last line, completing the click.
                return super.dispatchTouchEvent(ev);
            }
            // Touches elsewhere only close the menu and are consumed.
            return true;
        } else if (subscribePopupLayout.getVisibility() == View.VISIBLE) {
            // While the subscribe popup shows, only touches on the pay button get through; any
            // other touch, inside the popup or not, hides it and is consumed.
            if (isPointInView(payButton, (int) ev.getX(), (int) ev.getY())) {
                return super.dispatchTouchEvent(ev);
            }
            subscribePopupLayout.setVisibility(View.GONE);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Opens the menu unless the button is still rotating from an earlier open: rotates the options
     * button to -180°, brings it to the front and slides the menu down.
     */
    public void showOptionsMenu() {
        // If the button is not moving
        if (!menuAnimating) {

            // menuOpen is set before the animation, so dispatchTouchEvent treats touches as menu
            // touches right away.
            menuOpen = true;

            // Make button rotate 180 degrees
            optionsButton.animate().rotation(-180f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // menuAnimating is raised when the rotation starts and lowered on end or
                    // cancel; the guard above reads it.
                    menuAnimating = true;
                    super.onAnimationStart(animation);
                    optionsButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    menuAnimating = false;
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    menuAnimating = false;
                    super.onAnimationEnd(animation);
                    optionsButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }
            }).start();
            // Make sure it is above the menu
            optionsButton.bringToFront();
            // Make the options menu slide down
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The menu becomes visible when the slide starts, so the slide itself is seen,
                    // and stays visible at the end.
                    optionsMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    optionsMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            // Make options menu slide down
            optionsMenu.startAnimation(anim);
        }
    }

    /**
     * Base size 400 × 388 dp, and only one cap applies. With landscape true and the popup too tall,
     * the height becomes 93% of the screen height and the width 1.03 × that. Otherwise, if too
     * wide, the width becomes 93% of the screen width and the height 0.97 × that.
     */
    public void setupSubscribePopup() {

        // 400 × 388 density units before the caps below.
        int popupWidth = (int) (400 * density);
        int popupHeight = (int) (density * 388);
        // Example: density 3 on 1920 × 1080 with landscape true gives 1200 × 1164, capped to 1004
        // tall and 1034 wide.
        if (landscape && popupHeight > screenHeight) {
            popupHeight = (int) (screenHeight * 0.93);
            popupWidth = (int) (popupHeight * 1.03);
        } else if (popupWidth > screenWidth) {
            popupWidth = (int) (screenWidth * 0.93);
            popupHeight = (int) (popupWidth * 0.97);
        }
        // Size and move the popup
        RelativeLayout.LayoutParams subscribeLayoutParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        // Centred in its parent.
        subscribeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        subscribePopupLayout.setLayoutParams(subscribeLayoutParams);

        // Set its background
        MyGlideApp.applyDrawable(subscribePopupLayout, R.drawable.sub_pop_up);

        // Create the pay button
        int marginBottom = (int) (0.06 * popupHeight);
        payButton = new LinearLayout(LibraryActivity.this);
        // The pay button is a square 21% of the popup width, placed 6% of the popup height above
        // the bottom. Example: a 1034 × 1004 popup gives a 217 px square 60 px from the bottom.
        int payButtonDimensions = (int) (popupWidth * 0.21);
        RelativeLayout.LayoutParams payButtonParams = new RelativeLayout.LayoutParams(payButtonDimensions, payButtonDimensions);
        payButtonParams.setMargins(0, 0, 0, marginBottom);
        payButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        payButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        payButton.setLayoutParams(payButtonParams);
        payButton.setGravity(Gravity.CENTER);
        payButton.setOrientation(LinearLayout.VERTICAL);
        subscribePopupLayout.addView(payButton);


        // Padding of a tenth of the button size, 21 px in that example; the progress bar reuses
        // it.
        int padding = (payButtonDimensions / 10);
        payButton.setPadding(padding, padding, padding, padding);
        MyGlideApp.applyDrawable(payButton, R.drawable.pay_button);

        priceLabel = new AppCompatTextView(LibraryActivity.this);

        LinearLayout.LayoutParams priceLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The price label (weight 9) and the month label (weight 10) share the button vertically;
        // opposite margins of a twelfth and an eleventh of the button size pull the two labels
        // toward each other.
        priceLabelParams.weight = 9;
        priceLabelParams.setMargins(0, payButtonDimensions / 12, 0, -(payButtonDimensions / 12));
        priceLabel.setGravity(Gravity.CENTER);
        priceLabel.setLayoutParams(priceLabelParams);
        priceLabel.setTextColor(Color.rgb(249, 188, 121));
        priceLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        priceLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 60, 1, 1);


        payButton.addView(priceLabel);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If billing is working
                if (billingReady && !(AppStorage.getUid(getApplicationContext()).equals(""))) {
                    // responseCode starts nonzero so that, when no product matches, the failure
                    // test below holds through both started and the code.
                    int responseCode = 6;
                    boolean started = false;
                    // If the subscription was found
                    for (SkuDetails sku : skuDetailsList) {
                        if (sku.getSku().contains("subscribe_adventurer")) {
                            // Show loading screen before launching flow
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading();
                                }
                            });
                            // Initiate purchase
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(AppStorage.sha256Hex(AppStorage.getUid(getApplicationContext())))
                                    .setSkuDetails(sku)
                                    .build();
                            // launchBillingFlow returns a code at once; the purchase result itself
                            // arrives later in onPurchasesUpdated.
                            responseCode = billingClient.launchBillingFlow(LibraryActivity.this, flowParams).getResponseCode();
                            // subscribing stays true after this, even if the user cancels the
                            // flow.
                            subscribing = true;
                            started = true;
                        }
                    }
                    // If the subscribe attempt failed
                    if (!started || responseCode != 0) {
                        // Shown when no subscription details were loaded or the last launch did
                        // not return OK.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog("Failed to load product", "Could not find that product, please check your internet connection and try again later.", true);
                            }
                        });

                    }
                    // Otherwise we are not connected to Google Play billing
                    // Or no sign in attempt made yet
                } else {
                    // Inform the user that Google play server cannot be reached
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog("Connection failed", "Could not connect to Google Play. Please check your internet connection", true);
                        }
                    });
                    // Attempt to restart connection
                    connectBilling();
                }
            }
        });
        // Gray out subscribe button
        priceLabel.setText("?");
        // The button starts disabled showing "?"; the updatePriceLabel call right after enables it
        // at once if a price is already known, as on a rebuild.
        payButton.setEnabled(false);
        payButton.setAlpha(0.5f);
        updatePriceLabel();

        // Create a label 'Every Month' underneath 'Pay' button
        AppCompatTextView monthLabel = new AppCompatTextView(LibraryActivity.this);
        LinearLayout.LayoutParams monthLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        monthLabelParams.weight = 10;
        monthLabelParams.setMargins(0, -(payButtonDimensions / 11), 0, (payButtonDimensions / 11));
        monthLabel.setGravity(Gravity.CENTER);
        monthLabel.setLayoutParams(monthLabelParams);
        monthLabel.setText("every month");
        monthLabel.setLines(1);
        monthLabel.setTextColor(Color.rgb(249, 188, 121));
        monthLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        monthLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 60, 1, 1);
        payButton.addView(monthLabel);

        // Resize progress bar
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(payButtonDimensions / 2, payButtonDimensions / 2);
        // The subscribe progress bar is half the pay button's size and sits over it. Example: a
        // 217 px button and 60 px margin give a 108 px bar 48 + 72 = 120 px from the bottom.
        progressBarParams.setMargins(0, 0, 0, (int) (marginBottom * 0.8) + payButtonDimensions / 3);
        progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        subscribeProgress.setLayoutParams(progressBarParams);
        subscribeProgress.setPadding(padding, padding, padding, padding);
        // Create a label for subscription
        AppCompatTextView subscriptionLabel = new AppCompatTextView(LibraryActivity.this);
        // The title box is 47% of the popup width by 24% of its height, 22% of the height from the
        // top.
        RelativeLayout.LayoutParams subscriptionLabelParams = new RelativeLayout.LayoutParams((int) (0.47 * popupWidth), (int) (0.24 * popupHeight));
        subscriptionLabelParams.setMargins(0, (int) (0.22 * popupHeight), 0, (int) (0.03 * popupHeight));
        subscriptionLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        subscriptionLabel.setLayoutParams(subscriptionLabelParams);
        subscribePopupLayout.addView(subscriptionLabel);
        subscriptionLabel.setGravity(Gravity.CENTER);
        subscriptionLabel.setTextColor(Color.rgb(249, 188, 121));
        subscriptionLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        subscriptionLabel.setAutoSizeTextTypeUniformWithConfiguration(5, 60, 1, 1);
        subscriptionLabel.setText("Subscribe To\n" + AppStorage.getAppName() + " (Monthly)");
        subscriptionLabel.setLines(2);
        // Setup back button
        ImageView backButton = new ImageView(LibraryActivity.this);
        // The back image is a square 9.7% of the popup width, 12.5% of the width from the left and
        // 21% of the height from the top. It has no click listener; a tap on it closes the popup
        // through dispatchTouchEvent, like any touch outside the pay button.
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams((int) (0.097 * popupWidth), (int) (0.097 * popupWidth));
        backButtonParams.setMargins((int) (0.125 * popupWidth), (int) (0.21 * popupHeight), 0, 0);
        backButton.setLayoutParams(backButtonParams);
        MyGlideApp.applyDrawable(backButton, R.drawable.back_button);
        subscribePopupLayout.addView(backButton);

        // Place info box above pay button
        AppCompatTextView infoBox = new AppCompatTextView(LibraryActivity.this);
        RelativeLayout.LayoutParams infoBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (0.21 * popupHeight));
        // The info box spans the width minus 18% on each side and sits above the pay button with
        // 5% of the popup height in between. Example: 60 + 217 + 50 = 327 px from the bottom for a
        // 1034 × 1004 popup.
        infoBoxParams.setMargins((int) (popupWidth * 0.18), 0, (int) (popupWidth * 0.18), marginBottom + payButtonDimensions + (int) (popupHeight * 0.05));
        infoBoxParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        infoBoxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        infoBox.setLayoutParams(infoBoxParams);
        subscribePopupLayout.addView(infoBox);
        infoBox.setGravity(Gravity.CENTER);
        infoBox.setTextColor(Color.rgb(249, 242, 221));
        infoBox.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        infoBox.setAutoSizeTextTypeUniformWithConfiguration(10, 40, 1, 1);
        infoBox.setText("- Free chapter every month\n-Heroic achievements\n-No ads");

        // Three lines match the three feature lines of the text; the popup itself is then hidden
        // until a subscribe action shows it.
        infoBox.setLines(3);
        // Hide the popup
        subscribePopupLayout.setVisibility(View.GONE);
    }
}

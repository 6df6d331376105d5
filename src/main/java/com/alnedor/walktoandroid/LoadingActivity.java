/*
 * Drives the splash screen that runs before any other screen, then decides which screen comes
 * next. onCreate shows a sized logo, starts background refreshes for signed-in users and resolves
 * any incoming dynamic link; both link callbacks end in onLoadingFinished, which marks the seeder
 * ready and calls startLoading. onResume also schedules startLoading after a 500 ms timer.
 * startLoading passes a chain of gates (tutorial, sign-in, step permission, a load already
 * running) before preloading bitmaps on a worker thread and launching the next activity on the
 * main thread. onActivityResult feeds results back into these gates through shared flags such as
 * changeWalkRequested.
 */
package com.alnedor.walktoandroid;

import androidx.preference.PreferenceManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;

import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.RemoteConfigManager;
import app.walks.RobinHoodSeeder;
import app.walks.StatsReporter;
import app.walks.SubscriptionManager;
import app.walks.WalkProgress;

import network.tasks.NetworkState;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Loads bitmaps into the MyGlideApp cache, sets up everything in the app but doesn't display a location
 */
public class LoadingActivity extends AbstractAppActivity {
    RelativeLayout backgroundLayout;
    ImageView backgroundImageView;

    /**
     * Set at the end of every onResume, so any later resume schedules a load even when the seeder
     * flags would not allow one.
     */
    boolean wasResumed;
    /**
     * Becomes true once activity-recognition permission is known to be granted or not needed;
     * warnIfNoAccount only shows its toast while this is false.
     */
    boolean permissionChecked;

    // Timer used to delay the app load
    Timer loadTimer;

    // Prevent load being called twice
    public boolean loadingInProgress = false;
    /**
     * True while no user is signed in. startLoading returns early while it is set and is run again
     * from the sign-in callback.
     */
    public boolean waitingForAuth = false;

    // Prevent navigating away from the LoadingActivity multiple times
    boolean navigatedAway;

    // Prevents screen changing to main activity after changing walk
    boolean changeWalkRequested = false;

    /**
     * Set when the tutorial carousel is launched in place of loading.
     */
    boolean tutorialShown = false;

    // Prevents screen changing to achievement activity after acheiving an achievement
    boolean achievementShown = false;

    // Used to track error messages
    public static AlertDialog errorDialog;

    /**
     * Sizes the logo to 500 scaled-density units wide, capped at the screen width, with a height
     * of width/1.33. The capped width keeps the logo inside small screens.
     */
    public void setupBackgroundImage() {
        // Resize the background image according to scale
        DisplayMetrics metrics = new DisplayMetrics();
        //get the current metrics of display in metrics object
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //get the display density and width
        float scaledDensity = metrics.scaledDensity;
        int displayWidth = metrics.widthPixels;

        backgroundImageView = findViewById(R.id.backgroundImageView);

        //set the size for the image, pixels:  getting the size in dp and using factor 0.75
        int w, h;
        w = (int)(500 * scaledDensity);
        if(w > displayWidth)
            w = displayWidth;
        // Worked example: scaledDensity 2.0 on a 1080 px screen gives w=1000 and
        // h=(int)(751.88)=751. Scaled density 3.0 gives 1500, which is capped to 1080, so h=812.
        h = (int)(w/1.33);

        RelativeLayout.LayoutParams backgroundImageParams = new RelativeLayout.LayoutParams(w, h);
        // Centred in the parent, so the space left over on either side is shared equally.
        backgroundImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Resize the ImageView
        backgroundImageView.setLayoutParams(backgroundImageParams);

        // Set background image
        backgroundImageView.setImageResource(R.drawable.studio_logo);
    }

    /**
     * Called from the dynamic-link callbacks and the sync callbacks. Setting ready first also lets
     * every later onResume schedule a load.
     */
    public void onLoadingFinished() {
        RobinHoodSeeder.ready = true;
        startLoading();
    }
    /**
     * Computes target sizes from the screen size in pixels, then requests one bitmap per size key
     * into MyGlideApp.bitmaps, handing onLoad to each request. Runs on the worker thread started
     * in startLoading.
     */
    public void preloadImages(final Runnable onLoad) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            //get the current metrics of display in metrics object
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //get the display sizes (as px)
            float pxHeight = metrics.heightPixels;
            float pxWidth = metrics.widthPixels;

            AppStorage.sessionCounter = 0;
            MyGlideApp.computeSizes(this.getApplicationContext(), (int)pxWidth, (int)pxHeight);

            // Preload the images as bitmaps
            for (int i : MyGlideApp.sizes.keySet()) {
                try {
                    // Each load has its own try, so one failing size does not stop the rest from
                    // being requested.
                    MyGlideApp.loadBitmapInto(MyGlideApp.bitmaps, this.getApplicationContext(), MyGlideApp.sizes.get(i).x, MyGlideApp.sizes.get(i).y, i, onLoad);
                } catch(Exception e) {

                }
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because it is entered from the Timer thread, the main thread and sign-in
     * callbacks. It can be called many times; the flags below make it launch work at most once per
     * pass.
     */
    public synchronized void startLoading() {

        // First run: the tutorial is shown in place of loading. Its result returns to
        // onActivityResult, and the next onResume (wasResumed is then true) calls this again.
        if(!AppStorage.isTutorialCarouselShown(getApplicationContext())) {
            Intent intent = new Intent(LoadingActivity.this, TutorialActivity.class);
            startActivityForResult(intent, 9372);

            tutorialShown = true;

        } else {
            // Wait for account check to finish
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                // The callback re-enters startLoading once sign-in settles. waitingForAuth is set
                // right after, so this pass stops at the guard below.
                checkSignInOnce(new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                });
                waitingForAuth = true;
            } else {
                waitingForAuth = false;
            }

            // Order matters: checkActivityPermission requests the permission, and the ||
            // short-circuits, so nothing else is evaluated while a request is pending.
            // warnIfNoAccount returns true, so its negation never stops loading by itself.
            if (checkActivityPermission() || !(warnIfNoAccount()) || loadingInProgress || waitingForAuth)
                return;

            // Start loading the app

            loadingInProgress = true;

            // Reset the bitmap cache
            MyGlideApp.bitmaps = new HashMap<>();

            // Create thread to load images
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    slowProgressBar.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            // Preload
                            preloadImages(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared here, off the main thread, so a later startLoading
                                    // (for example after returning from a child screen) can start
                                    // a new pass.
                                    loadingInProgress = false;
                                    // Run on UI thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Prevents a second launch if onLoad runs more than
                                            // once. onResume resets the flag when this screen is
                                            // shown again.
                                            if (!navigatedAway) {
                                                // Check again account exists (just in case)
                                                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                                                    checkSignInOnce(null);
                                                }

                                                Intent intent;
                                                // Destination priority: a pending achievement (shown
                                                // once per instance through achievementShown), then
                                                // a change-walk request, then MainActivity when no
                                                // last walk is stored, otherwise WalkActivity
                                                // resuming the stored walk ID.
                                                if (getIntent().getStringExtra("earnedAchievement") != null && !achievementShown) {
                                                    // Show the achievement page once they've acheived an achievement
                                                    intent = new Intent(LoadingActivity.this, AchievementActivity.class);
                                                    intent.putExtra("earnedAchievement", getIntent().getStringExtra("earnedAchievement"));

                                                    achievementShown = true;
                                                } else if (changeWalkRequested) {
                                                    // Show landing page to change tour
                                                    intent = new Intent(LoadingActivity.this, LibraryActivity.class);
                                                    intent.putExtra("changeWalk", true);
                                                } else if (AppStorage.getLastWalk(getApplicationContext()).equals("")) {
                                                    // Show landing page to choose a tour
                                                    intent = new Intent(LoadingActivity.this, MainActivity.class);
                                                } else {
                                                    // Resume from the previous walk
                                                    intent = new Intent(LoadingActivity.this, WalkActivity.class);
                                                    intent.putExtra("selectedWalkID", AppStorage.getLastWalk(getApplicationContext()));
                                                    intent.putExtra("resumeWalk", true);
                                                }

                                                // Started for result so the child's result code
                                                // reaches onActivityResult. For example, 7384 sets
                                                // changeWalkRequested, which sends the next pass to
                                                // LibraryActivity.
                                                startActivityForResult(intent, 9372);
                                                navigatedAway = true;
                                            }

                                            // Applied even when no activity was started in this
                                            // pass.
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                    });
                                }
                            });
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Returns true only while a permission request is pending, which tells startLoading to stop.
     * It returns false below Android Q, where no runtime permission exists, or when the permission
     * is already granted; both cases set permissionChecked.
     */
    public boolean checkActivityPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // New permissions weren't introduced until Q
            permissionChecked = true;
            return false;
        }
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
            // Posted to the main looper because the caller may be on the Timer thread. The next
            // resume after the permission dialog retries the check.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoadingActivity.this.requestPermissions(new String[]{"android.permission.ACTIVITY_RECOGNITION"}, 33278);

                    Toast t = Toast.makeText(LoadingActivity.this, AppStorage.getAppName() + " needs access to your step sensor to track steps", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    t.show();
                }
            });
            return true;
        }
        permissionChecked = true;
        return false;
    }

    /**
     * Shows a long toast when permissionChecked is still false. It returns true on every path.
     */
    public boolean warnIfNoAccount() {
        if (!permissionChecked) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast t = Toast.makeText(LoadingActivity.this, "No account found. Please check your internet connection.", Toast.LENGTH_LONG);
                    t.show();
                }
            });
        }

        return true;
    }

    /**
     * Result code 7384 from any child sets changeWalkRequested for the next load; any other result
     * clears it. Request 54754 is handled as a sign-in result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle change tour or reset walks requested
        if(resultCode == 7384) {
            changeWalkRequested = true;
        } else {
            changeWalkRequested = false;

            // Check for signin results
            if (requestCode == 54754) {
                IdpResponse result = IdpResponse.fromResultIntent(data);

                // Success and cancel both mark the seeder as seeded. Sync runs only with both a
                // stored uid and a signed-in user, and its two callbacks both call
                // onLoadingFinished, so loading continues whether the sync succeeds or not.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    // Either the auth was sucessful or they've logged out, resume after seeding
                    RobinHoodSeeder.seeded = true;

                    // Sync
                    if (!AppStorage.getUid(getApplicationContext()).equals("") && FirebaseAuth.getInstance().getCurrentUser() != null) {
                        AppStorage.runSync(AppStorage.getUid(getApplicationContext()), getApplicationContext(), new Runnable() {
                            @Override
                            public void run() {
                                LoadingActivity.this.onLoadingFinished();
                            }
                        }, false, AppStorage.getDatabase(getApplicationContext()), new Runnable() {
                            @Override
                            public void run() {
                                LoadingActivity.this.onLoadingFinished();
                            }
                        });
                    }
                }

                // The dialog appears when there is no signed-in user, or when no uid is stored
                // while the network is reachable. Dismissing it clears NetworkState.signInShown.
                if ((FirebaseAuth.getInstance().getCurrentUser() == null || (AppStorage.getUid(getApplicationContext()).equals("") && NetworkState.reachable))) {
                    // Add call back function to run once the error message is dismissed
                    final Runnable signInCallback = new Runnable() {
                        @Override
                        public void run() {
                            NetworkState.signInShown = false;
                        }
                    };

                    // Show the error in a dialog box
                    errorDialog = showDialogWithCallback("Error signing into that account.", AppStorage.getAppName() + " needs you to sign in so it can keep track of your content. Try using a different sign-in method.", signInCallback, true);
                }
                // With no response data there is nothing to inspect, so the method ends here.
                if (result == null)
                    return;

                // Inspect the sign-in error
                if (result.getError() != null) {
                    result.getError().getErrorCode();
                    result.getError().getMessage();
                    result.getError().getLocalizedMessage();
                    result.getError().getErrorCode();
                    System.out.println(0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        backgroundLayout = findViewById(R.id.backgroundLayout);
        // slowProgressBar is inherited; startLoading makes it visible when preloading begins.
        slowProgressBar = findViewById(R.id.progressBar1);

        backgroundLayout.setBackgroundColor(Color.rgb(66, 47, 82));

        // Stays hidden until a load pass actually begins.
        slowProgressBar.setVisibility(View.GONE);


        // Resize and setup the background image
        setupBackgroundImage();

        // Refresh the subscription (if signed in)
        if (FirebaseAuth.getInstance().getCurrentUser() != null && AppStorage.getLastAuthenticated(getApplicationContext()) == 0) {
            AppStorage.refreshSubscriptionAndSync(getApplicationContext(), null, null);
        }

        // Ensure remote config is refreshed
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Uid", "").equals("")) {
            RemoteConfigManager.fetchRemoteConfig(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), null);

            // Update the user stats (only if signed in)
            StatsReporter.reportUserStats(getApplicationContext());
            WalkProgress.reportDownloadCounts(getApplicationContext());
        }

        // Update user's collected walks (only if signed in...)
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // An empty local walk list forces a fetch with the true flag. Otherwise walks are
            // refetched when last used more than 86400 seconds ago; for example, 100000 seconds
            // since last use triggers a fetch.
            if (AppStorage.getDatabase(getApplicationContext()).getWalks().size() == 0) {
                WalkProgress.fetchWalks(getApplicationContext(), RemoteConfigManager.createWalkListener(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), null), true, null);
            } else if ((Calendar.getInstance().getTimeInMillis() / 1000L) - AppStorage.getWalksLastUsed(getApplicationContext()) > (60*60*24)) {
                WalkProgress.fetchWalks(getApplicationContext(), RemoteConfigManager.createWalkListener(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), null), false, null);
            }
        }

        // Update achievements (only if signed in...)
        if ((FirebaseAuth.getInstance().getCurrentUser() != null && (Calendar.getInstance().getTimeInMillis() / 1000L) - AppStorage.getAchievementsLastUpdated(getApplicationContext()) > (60*60*24)) || AppStorage.getDatabase(getApplicationContext()).getAchievements().size() == 0) {
            AchievementManager.syncAchievements(getApplicationContext(), null, AppStorage.getDatabase(getApplicationContext()), false, null);
        }

        // Check for the walk link being shared
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(LoadingActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null && !RobinHoodSeeder.paused) {
                            pendingDynamicLinkData.getLink();
                            Bundle params = pendingDynamicLinkData.getUtmParameters();
                            String campaign = params.getString("utm_campaign");
                            if(campaign != null) {
                                // Set the walk to download
                                if(campaign.contains("christmas")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-Lwe2Uq4YnFhtBNQqGRb");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("christmas_link", params);
                                } else if(campaign.contains("robin")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-LoudvdgM7yyjnpH8vv3");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("robin_link", params);
                                } else if(campaign.contains("treasure")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-LoueH1m_ZpaAJL8qPGG");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("treasure_link", params);
                                } else if(campaign.contains("princess")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-LoudYQjwjM0EiGOEMOO");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("princess_link", params);
                                } else if(campaign.contains("oz")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-LoueF3Hpqon4iOHBI_P");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("oz_link", params);
                                } else if(campaign.contains("mordor")) {
                                    RobinHoodSeeder.setDynamicLinkWalk(getApplicationContext(), "-LoudbJD4zwZAcIRusQB");
                                    StatsReporter.getAnalytics(getApplicationContext()).logEvent("mordor_link", params);
                                }
                            }
                        }

                        // Runs whether or not a campaign matched, so a plain launch still reaches
                        // startLoading.
                        onLoadingFinished();
                    }
                })
                .addOnFailureListener(LoadingActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("" + AppStorage.getAppName(), "getDynamicLink:onFailure", e);

                        // A failed link lookup still continues loading, so the splash screen does
                        // not stall.
                        onLoadingFinished();
                    }
                });
        CloudMessagingService.initFirebaseMessaging(); // Get the token in background here

        // Refresh progress, achievements and subscription state (only if signed in)
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Uid", "").equals("")) {
            // These refresh gates use the same 86400-second window as above, and additionally
            // require a uid read through AppStorage.
            if (!AppStorage.getUid(getApplicationContext()).equals("") && (Calendar.getInstance().getTimeInMillis() / 1000L) - AppStorage.getWalksLastUsed(getApplicationContext()) > (60*60*24)) {
                WalkProgress.fetchWalks(getApplicationContext(), RemoteConfigManager.createWalkListener(getApplicationContext(), AppStorage.getDatabase(getApplicationContext()), null), false, null);
            }
            if (!AppStorage.getUid(getApplicationContext()).equals("") && (Calendar.getInstance().getTimeInMillis() / 1000L) - AppStorage.getAchievementsLastUpdated(getApplicationContext()) > (60*60*24)) {
                AchievementManager.syncAchievements(getApplicationContext(), null, AppStorage.getDatabase(getApplicationContext()), false, null);
            }
            AchievementManager.resolveAllAchievements(AppStorage.getDatabase(getApplicationContext()));

            // Mark the subscription as ended once it has expired
            Long subExpiryTime = (Long) SubscriptionManager.getSubscriptionInfo(getApplicationContext()).get("subExpiryTime");
            // Both sides are in seconds. For example, an expiry of 1000 against a current time of
            // 2000 resets the heroic level to "false".
            if (subExpiryTime != null && subExpiryTime < Calendar.getInstance().getTimeInMillis() / 1000L) {
                AppStorage.setHeroicLevel(getApplicationContext(), "false");
            }
        }

        // Increase the number of launches (only when signed in or on first load)
        if(AppStorage.isLaunchCountDisabled(getApplicationContext()) && StatsReporter.getNumberOfLaunches(getApplicationContext()) == 0) {

        } else {
            int launchCount = StatsReporter.getNumberOfLaunches(getApplicationContext());
            // The first launch always counts (launchCount = 0 becomes 1); later launches count only when a
            // uid is loaded.
            if(launchCount <= 0 || !AppStorage.loadUid(getApplicationContext()).equals("")) {
                StatsReporter.setNumberOfLaunches(getApplicationContext(), launchCount + 1);
            }
        }
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();

        // Reset so a return from a child screen can navigate again.
        navigatedAway = false;

        // Load after a delay
        if (((!loadingInProgress && RobinHoodSeeder.paused) || RobinHoodSeeder.ready || wasResumed)) {
            TimerTask loadTask = new TimerTask() {
                @Override
                public void run() {
                    startLoading();
                }
            };
            // The previous resume's timer has done its work; its thread ends here.
            if (loadTimer != null)
                loadTimer.cancel();
            loadTimer = new Timer();
            // Timer runs the task on its own background thread, which is why startLoading is
            // synchronized and posts its UI work to the main looper.
            loadTimer.schedule(loadTask, 500);
        }

        wasResumed = true;
    }
}

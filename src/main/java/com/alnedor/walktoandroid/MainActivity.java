/*
 * Main menu screen that sizes its views for portrait or landscape, then steers a new user through
 * sign-in, fetching the first tales, picking and downloading one, and on into the library or a
 * walk. The fetch runs as a chain of runnables (FetchTalesRunnable, FetchTalesCallback,
 * ShowTalesRunnable) that reach back into this activity's package-private fields and methods; a
 * download ends in DownloadFinishedRunnable, and opening a screen can first wait on an achievement
 * sync through TaleLoadRunnable. The boolean flags here are state shared by those runnables, timer
 * threads and the main thread, and view changes from other threads are posted to the main looper.
 * showMainButtons is the common exit that hides progress and re-enables the menu once the flags
 * allow it. onResume decides each time whether to show the tale chooser, show the buttons or start
 * the sign-in and fetch path, and installs static sync and fetch hooks that only touch the views
 * while mainMenuResumed is set.
 */
package com.alnedor.walktoandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;

import com.firebase.ui.auth.IdpResponse;

import com.bumptech.glide.Glide;

import androidx.preference.PreferenceManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import network.tasks.FetchWalksTask;
import network.tasks.NetworkState;
import network.tasks.RemoteFetcher;
import network.tasks.SyncTask.SyncEvents;
import network.tasks.SyncTask;

import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.PopupLayout;
import app.walks.RobinHoodSeeder;
import app.walks.StatsReporter;
import app.walks.StepTracker;
import app.walks.ViewAnimations;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.WalkProgress;

public class MainActivity extends AbstractAppActivity {
	ImageView backgroundView;
	ImageView mountainView;
	AppCompatTextView titleTextView;
	Button walkButton, optionsButton, achievementsButton;
	public TextView distanceTextView;
	LinearLayout buttonLayout, distanceLayout, taleChoiceLayout, taleChoiceBackground;
	View centerView;
	RelativeLayout menuRootLayout, firstWalkOverlay, taleListContainer;
	AppCompatTextView chooseTaleText;
	/**
	 * Static so the static sync and fetch hooks installed in onResume can tell whether a menu is
	 * in the foreground; onResume sets it and onPause clears it.
	 */
	public static boolean mainMenuResumed;
	/**
	 * Progress flags shared with this package's runnables: fetchInProgress is cleared 10 s after
	 * each rescheduleFetchTimeout, connected is set by the poll in startFetchingTales and stops
	 * further fetching, hasTales is set once the chooser is built, and downloadFinished or
	 * firstDownloadDone lets showMainButtons through even while hasTales is true.
	 */
	boolean firstDownloadDone, signInPending, connected, fetchInProgress, fetchRequested, hasTales, launchingTale, downloadFinished,
	downloading;
	/**
	 * Counts 5 s poll ticks that find no fetch running; each step of the fetch chain resets it to
	 * 0, and once it passes 1 a stored Uid is taken as connected.
	 */
	int retryCount;
	RelativeLayout overlayBackground;
	
	/**
	 * Set by setupLayout; a square screen counts as landscape because only a height strictly
	 * greater than the width picks portrait.
	 */
	boolean landscape;
	
	/**
	 * Static, so a new sign-in error dialog always replaces the previous one, even one opened by
	 * another instance of this activity.
	 */
	public static AlertDialog activeDialog;
	
	/**
	 * Inflates the portrait layout and sizes its views as fractions of the screen's pixel height
	 * and width; the worked numbers below assume a 1080 by 1920 px screen.
	 */
	public void setupPortraitLayout () {
		setContentView (R.layout.activity_main_portrait);
		menuRootLayout = findViewById(R.id.rootView);
		backgroundView = findViewById(R.id.background);
		mountainView = findViewById(R.id.mountainImageView);
		titleTextView = findViewById(R.id.titleTextView1);
		optionsButton = findViewById(R.id.optionsButton);
		achievementsButton = findViewById(R.id.achievementsButton);
		walkButton = findViewById(R.id.walkButton);
		LinearLayout bottomLayout = findViewById(R.id.bottomLayout);
		buttonLayout = findViewById(R.id.buttonLayout);
		distanceLayout = findViewById(R.id.distanceLayout);
		distanceTextView = findViewById(R.id.distanceTextView);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		backgroundView.setLayoutParams(backgroundParams);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		MyGlideApp.applyDrawable(backgroundView, R.drawable.main_menu_bg);
		
		// The bottom bar is a sixth of the height, 320 px here, and starts hidden.
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height / 6);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setLayoutParams(bottomParams);
		bottomLayout.setBackgroundColor(Color.rgb(43,43,43));
		bottomLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		bottomLayout.setClipChildren(false);
		bottomLayout.setClipToPadding(false);
		bottomLayout.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Top margin of one fortieth of the height, 48 px here.
		buttonLayoutParams.setMargins(0,height / 40,0,0);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setClipChildren(false);
		buttonLayout.setClipToPadding(false);
		
		LinearLayout.LayoutParams distanceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		distanceLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		distanceLayout.setLayoutParams(distanceLayoutParams);
		
		// Round buttons are the height divided by 11.3 and truncated, 169 px here, and the spacer
		// between them is a fifth of that, 33 px.
		int buttonDiameter = (int) (height / 11.3);
		LinearLayout.LayoutParams optionsButtonParams = new LinearLayout.LayoutParams(buttonDiameter, buttonDiameter);
		optionsButton.setLayoutParams(optionsButtonParams);
		optionsButton.setText("");
		
		ViewAnimations.disableClipToAncestors(optionsButton);
		
		View spacer = new View(this);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(buttonDiameter/5, buttonDiameter));
		// Index 1 places the spacer right after the row's first child.
		buttonLayout.addView(spacer, 1);
		
		LinearLayout.LayoutParams achievementsButtonParams = new LinearLayout.LayoutParams(buttonDiameter, buttonDiameter);
		achievementsButton.setLayoutParams(achievementsButtonParams);
		achievementsButton.setText("");
		
		ViewAnimations.disableClipToAncestors(achievementsButton);
		
		LinearLayout.LayoutParams distanceTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height / 20);
		distanceTextView.setLayoutParams(distanceTextLayoutParams);
		distanceTextView.setGravity(Gravity.CENTER);
		distanceTextView.setTextSize(24);
		Typeface faceName = Typeface.createFromAsset (getAssets(), "fonts/htowert.TTF");
		distanceTextView.setTypeface(faceName);
		
		// The mountain fills the bottom 74% of the height, 1420 px here, and the title box sits
		// directly above it through the ABOVE rule.
		int mountainHeight = (int) (0.74*height);
		
		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams((int) (0.7*width),(int) (0.13*height));
		titleTextViewParams.addRule(RelativeLayout.ABOVE, mountainView.getId());
		titleTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		titleTextView.setLayoutParams(titleTextViewParams);
		titleTextView.setText (""+AppStorage.getAppName());
		// The app name auto-sizes between 10 and 80 dip in 1 dip steps to fit a box of 70% of the
		// width by 13% of the height, 756 by 249 px here.
		titleTextView.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);
		Typeface face = Typeface.createFromAsset (getAssets(), "fonts/blkchcry.TTF");
		titleTextView.setTypeface(face);
		RelativeLayout.LayoutParams mountainParams = new RelativeLayout.LayoutParams(width, mountainHeight);
		mountainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mountainParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mountainView.setLayoutParams(mountainParams);
		mountainView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		MyGlideApp.applyDrawable(mountainView, R.drawable.dragon_mountain_graphic);
		// The walk button is a square 30% of the mountain height, raised 15% of it from the
		// bottom: 426 px wide and 213 px up with a 1420 px mountain.
		RelativeLayout.LayoutParams walkButtonParams = new RelativeLayout.LayoutParams((int) (mountainHeight*0.3), (int) (mountainHeight*0.3));
		
		walkButtonParams.setMargins(0,0,0,(int) (mountainHeight*0.15));
		walkButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		walkButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		walkButton.setLayoutParams(walkButtonParams);
		walkButton.setText("");
		MyGlideApp.applyDrawable(walkButton, R.drawable.main_menu_walk_button);
	}
	/**
	 * Landscape counterpart, worked here for 1920 by 1080 px: centerView splits the screen, the
	 * mountain fills the left half, and the title, walk button and button row sit to the right of
	 * it.
	 */
	@SuppressLint("RestrictedApi") public void setupLandscapeLayout () {
		setContentView (R.layout.activity_main_landscape);
		menuRootLayout = findViewById(R.id.rootView);
		backgroundView = findViewById(R.id.background);
		mountainView = findViewById(R.id.mountainImageView);
		
		RelativeLayout walkButtonWrapper = findViewById (R.id.walkButtonWrapper);
		
		RelativeLayout titleTextViewWrapper = findViewById (R.id.titleTextViewWrapper);
		
		titleTextView = findViewById(R.id.titleTextView1);
		optionsButton = findViewById(R.id.optionsButton);
		achievementsButton = findViewById(R.id.achievementsButton);
		walkButton = findViewById(R.id.walkButton);
		
		RelativeLayout bottomLayout = findViewById(R.id.bottomLayout);
		RelativeLayout buttonLayoutWrapper = findViewById(R.id.buttonLayoutWrapper);
		buttonLayout = findViewById(R.id.buttonLayout);
		RelativeLayout distanceLayoutWrapper = findViewById(R.id.distanceLayoutWrapper);
		distanceLayout = findViewById(R.id.distanceLayout);
		distanceTextView = findViewById(R.id.distanceTextView);
		centerView = findViewById(R.id.centerView);
		View centerLeftView = findViewById(R.id.centerLeftView);
		View centerRightView = findViewById(R.id.centerRightView);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		backgroundView.setLayoutParams(backgroundParams);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		MyGlideApp.applyDrawable(backgroundView, R.drawable.main_menu_bg);
		
		RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(0,0);
		leftLayoutParams.addRule(RelativeLayout.LEFT_OF, centerView.getId());
		leftLayoutParams.setMargins(0,0,width/4,0);
		centerLeftView.setLayoutParams(leftLayoutParams);
		
		RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(0,0);
		rightLayoutParams.addRule(RelativeLayout.RIGHT_OF, centerView.getId());
		rightLayoutParams.setMargins(0,0, width/4,0);
		centerRightView.setLayoutParams(rightLayoutParams);
		
		// The mountain takes half the width and seven eighths of the height, 960 by 945 px here.
		RelativeLayout.LayoutParams mountainParams = new RelativeLayout.LayoutParams(width / 2, height - height/8);
		mountainParams.addRule(RelativeLayout.LEFT_OF, centerView.getId());
		mountainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mountainView.setLayoutParams(mountainParams);
		mountainView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		MyGlideApp.applyDrawable(mountainView, R.drawable.dragon_mountain_graphic_landscape);
		
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height / 6);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setLayoutParams(bottomParams);
		bottomLayout.setBackgroundColor(Color.rgb(43,43,43));
		bottomLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		bottomLayout.setVisibility(View.GONE);
		
		// Round buttons are a sixth of the height divided by 1.3, i.e. 180 / 1.3 truncated to 138
		// px here, with a 27 px spacer.
		int buttonDiameter = (int) ((height / 6) / 1.3);
		int buttonSpacing = (int) ((height / 20));
		
		RelativeLayout.LayoutParams buttonWrapperLayoutParams = new RelativeLayout.LayoutParams((width / 2),height / 6);
		buttonWrapperLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonWrapperLayoutParams.addRule(RelativeLayout.RIGHT_OF, centerView.getId());
		
		buttonLayoutWrapper.setLayoutParams(buttonWrapperLayoutParams);
		// In landscape the button row and the distance text start hidden.
		buttonLayoutWrapper.setVisibility(View.GONE);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		
		RelativeLayout.LayoutParams distanceTextWrapperLayoutParams = new RelativeLayout.LayoutParams((width / 2), (height / 6));
		distanceTextWrapperLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		distanceLayoutWrapper.setLayoutParams(distanceTextWrapperLayoutParams);
		
		RelativeLayout.LayoutParams distanceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		distanceLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		distanceLayout.setLayoutParams(distanceLayoutParams);
		distanceLayout.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams optionsButtonParams = new LinearLayout.LayoutParams(buttonDiameter, buttonDiameter);
		optionsButton.setLayoutParams(optionsButtonParams);
		optionsButton.setText("");
		
		ViewAnimations.disableClipToAncestors(optionsButton);
		
		View spacer = new View(this);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(buttonDiameter /5, buttonDiameter));
		buttonLayout.addView(spacer, 1);
		
		LinearLayout.LayoutParams achievementsButtonParams = new LinearLayout.LayoutParams(buttonDiameter, buttonDiameter);
		achievementsButton.setLayoutParams(achievementsButtonParams);
		achievementsButton.setText("");
		
		ViewAnimations.disableClipToAncestors (achievementsButton);
		
		LinearLayout.LayoutParams distanceTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		distanceTextView.setLayoutParams(distanceTextLayoutParams);
		distanceTextView.setGravity(Gravity.CENTER);
		distanceTextView.setTextSize(24);
		Typeface faceName = Typeface.createFromAsset (getAssets(), "fonts/htowert.TTF");
		distanceTextView.setTypeface(faceName);
		
		// The walk button is the height divided by 3.5, 308 px here, centred in a wrapper half the
		// screen wide and high that sits right of and below centerView, 33 px from its top.
		int walkButtonDiameter = (int) (height / 3.5);
		
		RelativeLayout.LayoutParams walkButtonWrapperParams = new RelativeLayout.LayoutParams(width / 2, height / 2);
		walkButtonWrapperParams.addRule(RelativeLayout.RIGHT_OF, centerView.getId());
		walkButtonWrapperParams.addRule (RelativeLayout.BELOW, centerView.getId());
		walkButtonWrapper.setLayoutParams(walkButtonWrapperParams);
		
		RelativeLayout.LayoutParams walkButtonParams = new RelativeLayout.LayoutParams(walkButtonDiameter, walkButtonDiameter);
		walkButtonParams.setMargins(0,height/31, 0, 0);
		walkButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		walkButton.setLayoutParams(walkButtonParams);
		walkButton.setText("");
		MyGlideApp.applyDrawable(walkButton, R.drawable.main_menu_walk_button);
		
		float scaledDensity = dm.scaledDensity;
		
		// The title may be at most height / 4.4 high, 245 px here; sizing starts from that divided
		// by 4.5, truncated to 54.
		int titleMaxHeight = (int) (height / 4.4);
		
		float minTitleTextSize = (int) (titleMaxHeight / 4.5);
		
		float questTextHeight = minTitleTextSize;
		float walkingTextHeight = minTitleTextSize;
		
		float walkingTextWidth;
		
		walkingTextHeight = AppStorage.getTextHeight(getApplicationContext(), walkingTextHeight, "fonts/blkchcry.TTF","Walking",scaledDensity);
		questTextHeight = AppStorage.getTextHeight(getApplicationContext(), questTextHeight, "fonts/blkchcry.TTF","Quest",scaledDensity);
		float walkingTextSize = minTitleTextSize;
		
		// Grow the "Walking" size separately; only the "Quest" size is used for the title
		while (walkingTextHeight < titleMaxHeight - ((int) (20 * dm.scaledDensity)))   {
			walkingTextSize++;
			walkingTextHeight = AppStorage.getTextHeight(getApplicationContext(), walkingTextSize, "fonts/blkchcry.TTF","Walking",scaledDensity);
		}
		
		// Raises the size one step at a time until getTextHeight for Quest reaches titleMaxHeight
		// minus 20 scaled pixels; with a scaledDensity of 3 that limit is 245 - 60 = 185 px.
		while (questTextHeight < titleMaxHeight - ((int) (20 * dm.scaledDensity)))   {
			minTitleTextSize++;
			questTextHeight = AppStorage.getTextHeight(getApplicationContext(), minTitleTextSize, "fonts/blkchcry.TTF","Quest",scaledDensity);
		}
		
		walkingTextWidth = AppStorage.getTextWidth(getApplicationContext(), minTitleTextSize, "fonts/blkchcry.TTF","Walking",scaledDensity);
		AppStorage.getTextWidth(getApplicationContext(), minTitleTextSize, "fonts/blkchcry.TTF","Quest",scaledDensity);
		
		// Then lowers the size one step at a time while getTextWidth for Walking exceeds 12% of
		// the screen width, 230 px here, so the width can undo part of the height fit.
		while (walkingTextWidth > width * 0.12)   {
			minTitleTextSize--;
			walkingTextWidth = AppStorage.getTextWidth(getApplicationContext(), minTitleTextSize, "fonts/blkchcry.TTF","Walking",scaledDensity);
			AppStorage.getTextWidth(getApplicationContext(), minTitleTextSize, "fonts/blkchcry.TTF","Quest",scaledDensity);
		}
		
		RelativeLayout.LayoutParams titleTextViewWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		titleTextViewWrapperParams.addRule(RelativeLayout.RIGHT_OF, centerView.getId());
		titleTextViewWrapperParams.addRule(RelativeLayout.ABOVE, walkButtonWrapper.getId());
		titleTextViewWrapper.setLayoutParams(titleTextViewWrapperParams);
		
		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				titleMaxHeight);
		titleTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleTextViewParams.setMargins(0,height/5,0,0);
		titleTextView.setLayoutParams(titleTextViewParams);
		titleTextView.setText ("Waytales");
		// setTextSize(float) takes scaled pixels, so the size found by the loops is applied as sp.
		titleTextView.setTextSize(minTitleTextSize);
		Typeface faceName2 = Typeface.createFromAsset (getAssets(), "fonts/blkchcry.TTF");
		titleTextView.setTypeface(faceName2);
	}
	/**
	 * Picks the layout by comparing pixel height and width, then applies the settings both
	 * orientations share and wires the two button listeners; onCreate calls it and
	 * onConfigurationChanged calls it again after a rotation.
	 */
	public void setupLayout () {
		// Determine if device is landscape or portrait
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int height = dm.heightPixels;
		int width = dm.widthPixels;
		// Set up layout based on orientation.
		
		if (height > width) {
			landscape = false;
			setupPortraitLayout();
		} else {
			landscape = true;
			setupLandscapeLayout ();
		}
		
		float scaledDensity = dm.scaledDensity;
		
		// The progress bar starts visible and stays so until hideProgress runs; an elevation of 25
		// keeps it drawn above the chooser overlays added later.
		slowProgressBar = findViewById(R.id.progressBar1);
		
		ViewCompat.setElevation(slowProgressBar, 25.0F);
		
		slowProgressBar.setVisibility(View.VISIBLE);
		
		titleTextView.setTextColor(Color.rgb(249,242,221));
		
		// The shadow radius and offsets scale with the font density and are truncated: at 3.0 they
		// become 6, 3 and 3 px.
		titleTextView.setShadowLayer(
				(int) (2.333*scaledDensity), (int) (1.333*scaledDensity), (int) (1.333*scaledDensity), Color.BLACK
		);
		distanceTextView.setTextColor(Color.rgb(249,242,221));
		
		// Walk! button click listener
		walkButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						// launchingTale is set once the connected path has started opening the
						// library, after which taps do nothing.
						if (!launchingTale){
							// Animate the button with a pulse
							Runnable action = new Runnable() {
								@Override
								public void run() {
									// Check if the progress bar is shown, do nothing if it is
									if (slowProgressBar.isShown()) {
										return;
									}

									// Check if user is signed in
									if (!AppStorage.getUid(getApplicationContext()).equals("") && (!ensureSignedIn()
												|| connected)) {
										if (connected) {
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													slowProgressBar.setVisibility(View.VISIBLE);
												}
											});
											// On the connected path the library opens only from
											// RobinHoodSeeder.seedRobinHood's completion callback,
											// posted to the main thread.
											RobinHoodSeeder.seedRobinHood(getApplicationContext(),
														new Runnable() {
														@Override
														public void run() {
															new Handler(Looper.getMainLooper()).post(new Runnable() {
																@Override
																public void run() {
																	openOrDownload(null, LibraryActivity.class);
																}
															});
														}
													}
											);
											// Set right after the seeding call, without waiting
											// for its callback, so a second tap cannot seed again.
											launchingTale = true;
										} else {

											// Reaching here without connected means ensureSignedIn
											// returned false, and it has already called
											// showMainButtons.
											openOrDownload(null, LibraryActivity.class);
										}
									} else {
										// Show sign-in error dialog with a callback to show sign-in prompt
										showSignInError(new Runnable() {
											@Override
											public void run() {
												NetworkState.signInShown = false;
												showSignInPrompt();
											}
										});
									}


								}
							};

							// The checks and the opening run in the action handed to
							// ViewAnimations.pulse, not directly in onClick.
							ViewAnimations.pulse(walkButton, action);
						}
					}
				}
		);

		// Achievements button click listener
		achievementsButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Animate the button with a pulse
						Runnable action = new Runnable() {
							@Override
							public void run() {
								// Check if user is not logged in or not signed in
								if (AppStorage.getUid(getApplicationContext()).equals("") || (ensureSignedIn() && !connected)) {
									// Show sign-in error dialog with a callback to show sign-in prompt
									showSignInError(new Runnable() {
										@Override
										public void run() {
											NetworkState.signInShown = false;
											showSignInPrompt();
										}
									});
								} else {
									// Start AchievementActivity
									Intent intent = new Intent(MainActivity.this, AchievementActivity.class);
									startActivity(intent);
								}
							}
						};

						ViewAnimations.pulse(achievementsButton, action);
					}
				}
		);

	}

	/**
	 * Starts the first-run fetch chain: locks the menu behind a progress message, arms a 10 s
	 * timer that clears fetchInProgress, starts the subscription refresh and sync with
	 * FetchTalesRunnable as its callback, and polls every 5 s until connected or no longer needed.
	 */
	public void startFetchingTales() {
		// Check if fetch is already in progress or if app is connected, and if so, return
		if (fetchInProgress || connected) {
			return;
		}

		// Show the slow progress bar and disable the walk, options and achievements buttons
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				slowProgressBar.setVisibility(View.VISIBLE);
				walkButton.setEnabled(false);
				optionsButton.setEnabled(false);
				achievementsButton.setEnabled(false);
			}
		});

		// Show slow progress message
		showSlowProgressMessage(null,500, "Fetching tales...", false);

		// Set fetch variables to true and initialize a Timer object
		AppStorage.removeRunningTask(SyncTask.class.getName());
		fetchRequested = true;
		fetchInProgress = true;
		final Timer myTimer = new Timer();
		// fetchInProgress falls back to false 10 s after this, which lets the poll below act and
		// lets ensureSignedIn start another fetch.
		rescheduleFetchTimeout(myTimer);

		// Start fetching tales
		AppStorage.refreshSubscriptionAndSync(getApplicationContext(), new FetchTalesRunnable(this,myTimer), null);

		// Start a new Timer object to check for connection status every 5 seconds
		final Timer pollTimer = new Timer();
		// Every 5 s, starting after 5 s: a tick does nothing while a fetch is in progress;
		// otherwise ensureSignedIn is asked again, which restarts the fetch if tales are still
		// needed.
		pollTimer.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						// If fetch not in progress, check if app is signed in
						if (!fetchInProgress) {
							if (ensureSignedIn()) {
								// Two ticks in a row with no step of the fetch chain resetting the
								// counter take it past 1.
								retryCount++;
								// If a user is signed in, tell them that a connection is being attempted
								if (FirebaseAuth.getInstance().getCurrentUser() != null) {
									new Handler(getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(MainActivity.this, "Attempting to connect to internet...", Toast.LENGTH_SHORT).show();
										}
									});
								}
								// After more than one attempt, treat a stored Uid as connected
								if (retryCount > 1 && !connected) {
									// Reads the same Uid preference key that onResume fills from
									// the Firebase user.
									SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

									String uid = sharedPref.getString("Uid", "");
									if (!uid.equals("")) {
										// Set connected to true, cancel the second Timer object and show the main buttons
										connected = true;
										pollTimer.cancel();
										showMainButtons();
										return;
									}
								}
								// Keep checking while not connected
								if (!connected) {
									// Returning keeps the timer running; the cancel below is
									// reached when ensureSignedIn returns false or when connected
									// is already set.
									return;
								}
							}
							// Otherwise cancel the second Timer object
							pollTimer.cancel();
						}
					}
				},
				5000,
				5000);
	}


	/**
	 * Downloads one tale's chapter data behind the shared progress bar, passing
	 * DownloadFinishedRunnable and a second runnable that marks downloadFinished and shows the
	 * buttons.
	 */
	public void downloadTale (String walkId) {
		
		// Show downloading text
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				slowProgressBar.setVisibility(View.VISIBLE);
				showSlowProgressMessage(null,50,"Downloading tale...", false);
			}
		});

		// Read by showFirstWalkChoices, the tile clicks and ShowTalesRunnable, so no second
		// download starts and the progress stays visible while it is set.
		downloading = true;

		WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());
		
		WalkProgress.fetchChapterDataFromServer(getApplicationContext(),walkId, slowProgressBar, db, null,

				new DownloadFinishedRunnable(this,walkId),

		new Runnable() {
			@Override
			public void run() {
				// Set before showMainButtons so its check passes even though hasTales is true.
				downloadFinished = true;
				showMainButtons();
			}
		});
	}
	
	// Returns true while tales still have to be fetched for a signed-in user, starting the fetch if none is running;
	// otherwise shows the main buttons and returns false.
	public boolean ensureSignedIn () {
		// The fetch is still needed only when a Firebase user exists, no chooser has been built,
		// no achievements are completed, no chapter is stored, and the user either has no last
		// authentication time, has no walks in the database or has not yet seen the walk popup.
		if (FirebaseAuth.getInstance().getCurrentUser() != null && !hasTales && !AppStorage.hasCompletedAchievements(getApplicationContext())
				&& !AppStorage.isChapterDownloaded(getApplicationContext()) && (AppStorage.getLastAuthenticated(getApplicationContext()) == 0L
				|| AppStorage.getDatabase(getApplicationContext()).getWalks().size() == 0
				|| !PopupLayout.isPopupShown(getApplicationContext(), "shownWalkActivityPopup"))) {
			// When already fetching or connected, the poll loop is left in charge and only true is
			// returned.
			if (!fetchInProgress && !connected) {
				startFetchingTales();
			}
			return true;
		}
		showMainButtons();
		return false;
	}
	
	/**
	 * Reveals the menu on the main thread only when a download has finished, the first download
	 * has run, no chooser has been built, or the walk popup was already shown; in every other case
	 * it does nothing, which keeps the chooser in front.
	 */
	public void showMainButtons () {
		// If the download has finished, or the first download process is done, or there are no tales available, or the popup window for
		// the walking activity has already been shown, show the buttons.
		if (downloadFinished || firstDownloadDone || !hasTales ||

		PopupLayout.isPopupShown(getApplicationContext(), "shownWalkActivityPopup")) {


			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					hideProgress();
					walkButton.setEnabled(true);
					optionsButton.setEnabled(true);
					achievementsButton.setEnabled(true);
					walkButton.setVisibility(View.VISIBLE);
					titleTextView.setVisibility(View.VISIBLE);
					// Removes the chooser of either orientation if one was built.
					if (firstWalkOverlay != null) {
						firstWalkOverlay.removeAllViews();
						menuRootLayout.removeView(firstWalkOverlay);
					}
					if (taleChoiceLayout != null) {
						taleChoiceLayout.removeAllViews();
						menuRootLayout.removeView(taleChoiceLayout);
						menuRootLayout.removeView(taleChoiceBackground);
					}
					// 999999 repeats of a 1000 ms bounce last about 11.5 days, so the walk button
					// keeps bouncing while the menu stays open.
					YoYo.with(Techniques.Bounce)
							.duration(1000)
							.repeat(999999)
							.playOn(walkButton);
				}
			});

		}

	}


	/**
	 * Shows the first three walks as tappable tiles over the menu, or, when a dynamic-link walk is
	 * stored, downloads that walk at once with no chooser; the list must hold at least three
	 * walks.
	 */
	public void showFirstWalkChoices (ArrayList<Walk> walks) {
		// If dynamic link is not empty, download the walk in it
		if (!RobinHoodSeeder.getDynamicLinkWalk(getApplicationContext()).equals("")) {
			// If not already downloading, download the walk in the dynamic link
			if (!downloading) {
				slowProgressBar.setVisibility(View.VISIBLE);
				ViewCompat.setElevation(slowProgressBar, 25.0F);
				downloadTale(RobinHoodSeeder.getDynamicLinkWalk(getApplicationContext()));
			}

		} else {
			// Set hasTales to true
			hasTales = true;

			// Get display metrics and calculate screen height and width
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = dm.heightPixels;
			int width = dm.widthPixels;

			// If firstWalkOverlay already exists, remove all views and remove it from the parent view
			if (firstWalkOverlay != null) {
				firstWalkOverlay.removeAllViews();
				menuRootLayout.removeView(firstWalkOverlay);
			}
			// If taleChoiceLayout already exists, remove all views and remove it from the parent view
			if (taleChoiceLayout != null) {
				taleChoiceLayout.removeAllViews();
				menuRootLayout.removeView(taleChoiceLayout);
				menuRootLayout.removeView(taleChoiceBackground);
			}

			// Set up firstWalkOverlay
			firstWalkOverlay = new RelativeLayout(this);
			RelativeLayout.LayoutParams firstWalkOverlayParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			firstWalkOverlay.setLayoutParams(firstWalkOverlayParams);
			menuRootLayout.addView (firstWalkOverlay);
			overlayBackground = new RelativeLayout(this);
			RelativeLayout.LayoutParams overlayBackgroundParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			overlayBackground.setLayoutParams(overlayBackgroundParams);
			overlayBackground.setBackgroundColor(Color.rgb(43,43,43));
			overlayBackground.setAlpha(0.85f);
			// Set up chooseTaleText
			chooseTaleText = new AppCompatTextView(this);
			RelativeLayout.LayoutParams chooseTaleTextParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int) (0.18 * height));
			chooseTaleTextParams.setMargins(0, (int) (0.03 * height), 0, 0);
			chooseTaleText.setLayoutParams(chooseTaleTextParams);
			chooseTaleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			chooseTaleText.setTextColor(Color.rgb(249,242,221));
			Typeface faceName2 = Typeface.createFromAsset (getAssets(), "fonts/blkchcry.TTF");
			chooseTaleText.setTypeface(faceName2);
			chooseTaleText.setGravity(Gravity.CENTER);
			chooseTaleText.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);
			chooseTaleText.setText("Choose Your\nFirst Tale...");
			chooseTaleText.setLines(2);
			chooseTaleText.setPadding((int) (height*0.02), 0, (int) (height*0.02), (int) (height*0.02));
			// If width is greater than height, the screen is landscape
			if (width > height) {
				taleChoiceLayout = new LinearLayout(this);
				LinearLayout.LayoutParams taleChoiceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);

				taleChoiceLayout.setLayoutParams(taleChoiceLayoutParams);
				taleChoiceBackground = new LinearLayout(this);
				RelativeLayout.LayoutParams taleChoiceBackgroundParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				taleChoiceBackground.setLayoutParams(taleChoiceBackgroundParams);
				taleChoiceBackground.setBackgroundColor(Color.rgb(43,43,43));
				taleChoiceBackground.setAlpha(0.85f);
				// The portrait prompt built above is replaced by a three-line one padded by a
				// fifteenth of the width on each side, 128 px on a 1920 px screen.
				chooseTaleText = new AppCompatTextView(this);
				LinearLayout.LayoutParams chooseTaleTextLayoutParams = new LinearLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				chooseTaleTextLayoutParams.weight = 1;
				chooseTaleText.setLayoutParams(chooseTaleTextLayoutParams);
				chooseTaleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				chooseTaleText.setTextColor(Color.rgb(249,242,221));
				Typeface faceName2a = Typeface.createFromAsset (getAssets(), "fonts/blkchcry.TTF");
				chooseTaleText.setTypeface(faceName2a);
				chooseTaleText.setGravity(Gravity.CENTER);
				chooseTaleText.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);
				chooseTaleText.setText("Choose An\n Adventure To \nDownload...");
				chooseTaleText.setLines(3);
				chooseTaleText.setPadding(width/15,0,width/15,0);
				taleListContainer = new RelativeLayout(this);
				LinearLayout.LayoutParams taleListContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				taleListContainerParams.weight = 1;
				taleListContainer.setLayoutParams(taleListContainerParams);
				menuRootLayout.addView (taleChoiceBackground);
				menuRootLayout.addView (taleChoiceLayout);
				taleChoiceLayout.addView (chooseTaleText);
				taleChoiceLayout.addView(taleListContainer);
			} else {
				// If screen is portrait, add the overlayBackground and chooseTaleText
				firstWalkOverlay.addView(overlayBackground);
				firstWalkOverlay.addView(chooseTaleText);
			}

			// Set up ContainerView
			RelativeLayout container = null;
			if (width > height) {
				container = taleListContainer;
			} else {
				container = firstWalkOverlay;
			}
			// The chooser starts invisible and is faded in by ViewAnimations.fadeIn; in landscape
			// only the background fades, and the tile layout appears from the fade callback on the
			// main thread.
			if (width > height) {
				taleChoiceBackground.setVisibility(View.INVISIBLE);
				taleChoiceLayout.setVisibility(View.INVISIBLE);
				ViewAnimations.fadeIn(taleChoiceBackground, new Runnable() {
					@Override
					public void run() {
						new Handler(getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								taleChoiceLayout.setVisibility(View.VISIBLE);
							}
						});


					}
				});
			} else {
				firstWalkOverlay.setVisibility(View.INVISIBLE);
				ViewAnimations.fadeIn(firstWalkOverlay, new Runnable() {
					@Override
					public void run() {
						new Handler(getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								firstWalkOverlay.setVisibility(View.VISIBLE);
							}
						});


					}
				});
				// In portrait the title and walk button are hidden behind the chooser until
				// showMainButtons shows them again.
				titleTextView.setVisibility(View.INVISIBLE);
				walkButton.setVisibility(View.INVISIBLE);
			}

			// Exactly three tiles, numbered 1 to 3 for createTaleTile; a list shorter than three
			// makes walks.get throw IndexOutOfBoundsException.
			for (int count = 0; count < 3; count++) {
				Walk walk = walks.get(count);
				RelativeLayout view = createTaleTile(count + 1, walk);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tile's listener captures its own walk, and any tap while a download
						// runs is ignored.
						if (!downloading) {
							// Show download progress and call downloadTale method
							ViewCompat.setElevation(slowProgressBar, 25.0F);
							slowProgressBar.setVisibility(View.VISIBLE);
							downloadTale(walk.walkId);
						}
					}
				});
				container.addView(view);
			}

			// Enable the buttons, hide the progress and log first Walk choice analytics
			walkButton.setEnabled(true);
			optionsButton.setEnabled(true);
			achievementsButton.setEnabled(true);
			hideProgress();
			Bundle bundle = new Bundle();
			StatsReporter.getAnalytics(getApplicationContext()).logEvent("show_choose_first_adventure",bundle);
		}

	}


	/**
	 * Opens the library or a walk, first syncing achievements through TaleLoadRunnable when none
	 * are stored yet.
	 */
	public void openOrDownload (String walkId, Class<?> currentActivity) {
		// Check if achievements data is already loaded
		if (!AchievementManager.hasAnyAchievements(getApplicationContext())) {
			// Show a progress message to the user if data is not loaded yet
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					slowProgressBar.setVisibility(View.VISIBLE);
					showSlowProgressMessage(null,50,"Getting \nAchievements...", false);
				}
			});
			// Delay task for 500ms and then load achievements data and start the tale activity
			new Handler().postDelayed(new TaleLoadRunnable(this,walkId,currentActivity), 500);
		} else {
			// If achievements data is already loaded, start the tale activity directly
			startTaleActivity(walkId, currentActivity);
		}
	}
	
	/**
	 * Resumes a walk in WalkActivity when both that class and a walk id are given, otherwise opens
	 * LibraryActivity when it is asked for or the id is null; any other class with an id starts
	 * nothing. Both use request code 34566, which onActivityResult answers by finishing this
	 * activity.
	 */
	public void startTaleActivity (String walkId, Class<?> activityClass) {
		if (activityClass == WalkActivity.class && walkId != null) {
			// Resume the given walk
			StepTracker.selectWalk(getApplicationContext(), walkId);
			Intent intent = new Intent(this, WalkActivity.class);
			intent.putExtra("selectedWalkID", walkId);
			intent.putExtra("resumeWalk", true);
			startActivityForResult(intent, 34566);
		} else if (activityClass == LibraryActivity.class || walkId == null) {
			// Open the library
			Intent intent = new Intent(this, LibraryActivity.class);
			intent.putExtra("goBackToMainMenu", true);
			startActivityForResult(intent, 34566);
		}
	}
	
	/**
	 * Cancels the given timer and starts a new Timer whose task clears fetchInProgress after 10 s
	 * on that timer's thread; the new timer is neither returned nor stored.
	 */
	public void rescheduleFetchTimeout (Timer myTimer){
		myTimer.cancel();
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				fetchInProgress = false;
			}
		},10000);
	}
	
	
	/**
	 * Removes the slow-progress message view from its parent and hides the progress bar; if the
	 * removal throws, the exception is swallowed before slowMessageView is cleared, so it keeps
	 * its value.
	 */
	public void hideProgress (){
		if (slowMessageView != null){
			try {
				((ViewGroup) (slowMessageView.getParent())).removeView(slowMessageView);
				slowMessageView = null;
			} catch (Exception ignored){
			
			}
		}
		
		slowProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Builds one chooser tile positioned by an absolute top margin; taleIndex runs from 1 to 3 and
	 * picks the row.
	 */
	public RelativeLayout createTaleTile(int taleIndex, Walk walk) {
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    int height = dm.heightPixels;
	    int width = dm.widthPixels;

	    boolean landscape = width > height;

	    // Landscape on 1920 by 1080 px: margin 75, tile 885 wide and (1080 - 300) / 3 = 260 high,
	    // with tops at 75, 410 and 745 for indexes 1 to 3.
	    int margin = (int) (0.07 * height);
	    int layoutHeight = (int) (0.21 * height);
	    int layoutWidth = width / 2 - margin;
	    int containerMargin = margin * 4;
	    int containerHeight = height - containerMargin;
	    int tileHeight = containerHeight / 3;
	    int tilePosition = margin + (tileHeight + margin) * (taleIndex - 1);

	    // Portrait on 1080 by 1920 px: margin 57, tile 966 wide, first top at 403 + 76 = 479 below
	    // the prompt, height (1920 - 114 - 307 - 479) / 3 = 340, tops at 479, 876 and 1273.
	    if (!landscape) {
	        margin = (int) (0.03 * height);
	        layoutWidth = width - margin * 2;
	        layoutHeight = layoutHeight + (int) (2.0 * (0.02 * height));
	        tileHeight = (height - margin * 2 - (int) (0.16 * height) - layoutHeight) / 3;
	        tilePosition = layoutHeight + (taleIndex - 1) * (tileHeight + margin);
	    }

	    RelativeLayout tileLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams tileLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, tileHeight);
	    // Landscape tiles get no left margin because they sit inside the right-half container.
	    tileLayoutParams.setMargins(landscape ? 0 : margin, tilePosition, margin, 0);
	    tileLayout.setLayoutParams(tileLayoutParams);
	    tileLayout.setBackgroundResource(R.drawable.orange_cream_rounded_border);

	    int tileSideMargin = (int) (layoutWidth * (landscape ? 0.06 : 0.05));
	    int titleLabelWidth = (int) (width * (landscape ? 0.23 : 0.51));
	    int imageViewDimension = (int) (0.12 * width);
	    if (!landscape) {
	        imageViewDimension = (int) (0.13 * height);
	    }

	    int imageViewRightMargin = tileSideMargin * 2;
	    // The label width shrinks in 10 px steps until label, image and twice the side margin fit
	    // in the tile; portrait 1080 by 1920 gives 966 - (249 + 96 + 550) = 71, so no shrinking is
	    // needed.
	    int titleLabelLeftMargin = tileLayoutParams.width - (imageViewDimension + imageViewRightMargin + titleLabelWidth);
	    while (titleLabelLeftMargin < 0) {
	        titleLabelWidth -= 10;
	        titleLabelLeftMargin = tileLayoutParams.width - (imageViewDimension + imageViewRightMargin + titleLabelWidth);
	    }

	    AppCompatTextView titleLabel = new AppCompatTextView(this);
	    RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(titleLabelWidth, tileHeight);
	    titleLabelParams.setMargins(tileSideMargin, 0, 0, 0);
	    titleLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    titleLabel.setLayoutParams(titleLabelParams);
	    titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	    titleLabel.setTextColor(Color.rgb(43,43,43));
	    Typeface faceName3 = Typeface.createFromAsset (this.getAssets(), "fonts/blkchcry.TTF");
	    titleLabel.setTypeface(faceName3);
	    titleLabel.setGravity(Gravity.CENTER);
	    titleLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);
	    titleLabel.setText(walk.name);

	    // Set number of lines in titleLabel based on number of spaces in walk name
	    String walkName = walk.name;
	    // One line per word: the space count plus one, so a three-word name gets three lines.
	    String spaceReplaced = walkName.replace(" ", "");
	    int spaceCount = walkName.length() - spaceReplaced.length();
	    titleLabel.setLines(spaceCount + 1);

	    tileLayout.addView(titleLabel);

	    ImageView imageView = new ImageView(this);
	    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageViewDimension, imageViewDimension);
	    imageViewParams.setMargins(0, 0, tileSideMargin, 0);
	    imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
	    imageView.setLayoutParams(imageViewParams);
	    // The icon drawable name is the walk id with hyphens removed, lower-cased, plus _icon, so
	    // Ab-Cd becomes abcd_icon, looked up by name in this package.
	    String replacedWalkId = walk.walkId.replace("-", "").toLowerCase() + "_icon";
	    Glide.with(getApplicationContext()).asBitmap().load(getResources().getIdentifier(replacedWalkId,"drawable",getPackageName())).into(imageView);
	    tileLayout.addView (imageView);

	    return tileLayout;
	}


	/**
	 * Shows the sign-in failure dialog after dismissing any earlier one; the given runnable may be
	 * null and runs from the dialog's callback.
	 */
	public void showSignInError(final Runnable runnable) {
	    // Dismiss any active dialog
	    if (activeDialog != null){
	        activeDialog.dismiss();
	    }

	    // Create a new alert dialog with a callback that invokes the given Runnable
	    activeDialog = showDialogWithCallback("Failed to sign in", "You must sign in to use " + AppStorage.getAppName() + ".", new Runnable() {
	        @Override
	        public void run() {
	            // Invoke the given Runnable
	            if (runnable != null) {
	                runnable.run();
	            }
	        }
	    }, true);
	}

	
	/**
	 * Both button listeners call this after clearing NetworkState.signInShown, and onResume calls
	 * it when no Firebase user exists.
	 */
	public void showSignInPrompt (){
		// Show the progress bar and start the sign-in check on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				
				slowProgressBar.setVisibility(View.VISIBLE);
				checkSignInOnce(null);
				
				resumed = true;
				
			}
		});
	}
	
	/**
	 * Result codes 7383 and 7384 are checked before any request code, so whichever child returns
	 * them, they are handed back to the caller and this screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Pass restart results on to the caller and finish
		if (resultCode == 7383){
			Intent i = new Intent();
			setResult(7383, i);
			finish();
		} else if (resultCode == 7384) {
			Intent i = new Intent();
			setResult(7384, i);
			finish();
		} else if (requestCode == 54754) {
			// Get the sign in result from the intent
			IdpResponse result = IdpResponse.fromResultIntent(data);
			// Handle user sign in result based on the resultCode
			if (resultCode == RESULT_OK) {
				// Sign in was successful, start fetching tales once
				if (!signInPending) {
					// signInPending stops a second successful sign-in from starting another fetch.
					signInPending = true;
					startFetchingTales();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Sign in was cancelled, enable buttons
				walkButton.setEnabled(true);
				optionsButton.setEnabled(true);
				achievementsButton.setEnabled(true);
			} else {
				// Sign in failed, check if result status is not null and handle error
				if (result != null && result.getError() != null) {
					result.getError().getErrorCode();
				}
			}
		} else if (requestCode == 34566) {
			// Returning from a walk or the library closes this activity
			finish();
		}
	}
	
	/**
	 * Rebuilds the whole screen for the new orientation: old views are dropped, setupLayout
	 * inflates again, the inherited dialog is cancelled, and the chooser is rebuilt from the
	 * stored first walk ids if it was up.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Get the view for the entire activity and remove all its children
		RelativeLayout rootView = findViewById(R.id.rootView);
		rootView.removeAllViews ();
		
		// Set up the layout again for the new orientation
		setupLayout();
		
		// Cancel the dialog if it's still active
		if (dialog != null){
			dialog.cancel();
			dialog = null;
		}
		
		// If there are any tales to choose from, show them again with the new orientation
		if (hasTales) {
			// Get the database and walk IDs for the first walks
			WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());
			ArrayList<String> walkIds = AppStorage.getFirstWalks(getApplicationContext());
			
			// Get the walk objects for each walk ID
			ArrayList<Walk> walks = new ArrayList<>();
			for (String walkId : walkIds) {
				Walk walk = db.getWalk(walkId);
				walks.add(walk);
			}
			
			// Show the first tale choices again with the new orientation
			showFirstWalkChoices(walks);
		}
		
		// Hide the progress bar
		hideProgress();
	}
	
	/**
	 * requestWindowFeature must run before any content is set, so both window calls come before
	 * super.onCreate and setupLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		// A static hook replaced on each creation; after a sync it shows the buttons only when the
		// chooser was built and AppStorage.getNewUser returns the string false.
		SyncTask.onSyncFinished = new Runnable() {
			@Override
			public void run() {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (hasTales && AppStorage.getNewUser(getApplicationContext()).equals("false")) {
							showMainButtons();
						}
					}
				});
			}
		};
		
		setupLayout();
		
	}
	@Override
	protected void onPause() {
		super.onPause();

		// Set the flag to indicate that the activity is no longer in the active state.
		mainMenuResumed = false;
	}

	@Override
	protected void onResume() {
		// Set the flag to indicate that the activity is in the active state.
		mainMenuResumed = true;

		// Call the parent class's onResume() method.
		super.onResume();

		// Update the distance text view with the total number of steps taken by the user.
		distanceTextView.setText("Steps taken: " + WalkProgress.getTotalDistanceTravelled(getApplicationContext()));

		// Get a Firebase Authentication instance.
		FirebaseAuth mAuth = FirebaseAuth.getInstance();

		// If Firebase user is not logged in, show a sign-in prompt.
		if (mAuth.getCurrentUser() == null) {
			showSignInPrompt();
		} else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Uid","").equals("")){
			// If the user is logged in, but the Uid shared preference is empty, set the Uid shared preference to the user's Uid.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putString("Uid",mAuth.getCurrentUser().getUid());
			editor.apply();
		}

		// If the user has tales to choose from, show them.
		if (hasTales) {
			// If the popup window for the walking activity has already been shown, show the main buttons.
			if (PopupLayout.isPopupShown(getApplicationContext(), "shownWalkActivityPopup")) {
				showMainButtons();
			} else {
				// Otherwise, show the user's first tales to choose from.
				WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());

				ArrayList<String> walkIds = AppStorage.getFirstWalks(getApplicationContext());

				ArrayList<Walk> walks = new ArrayList<>();
				for (String walkId : walkIds) {
					Walk walk = db.getWalk(walkId);
					walks.add(walk);
				}

				showFirstWalkChoices(walks);
			}
		} else {
			// If the user has not chosen a tale, check if their sign in has been completed and start fetching tales from the server.
			ensureSignedIn();
		}

		// Set up callbacks for various network events.
		SyncEvents.onSyncDone = new Runnable() {
			@Override
			public void run() {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Progress is hidden only when no walk fetch is running, and the fetch
						// hook below hides it only when no sync is running, so it stays visible
						// while either one runs.
						if (mainMenuResumed && !FetchWalksTask.fetching) {
							hideProgress();
						}
					}
				});
			}
		};

		SyncEvents.onSyncStart = new Runnable() {
			@Override
			public void run() {
				if (mainMenuResumed) {
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							slowProgressBar.setVisibility(View.VISIBLE);
							showSlowProgressMessage(null, 500, "Syncing your stories...", false);
						}
					});
				}
			}
		};

		RemoteFetcher.onFetchDone = new Runnable() {
			@Override
			public void run() {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mainMenuResumed && !SyncEvents.syncing) {
							hideProgress();
						}
					}
				});
			}
		};

		RemoteFetcher.onFetchStart = new Runnable() {
			@Override
			public void run() {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mainMenuResumed) {
							slowProgressBar.setVisibility(View.VISIBLE);
						}
					}
				});
				showSlowProgressMessage(null, 500, "Syncing your achievements...", false);
			}
		};

		// After a short delay, wait for the user to log in if firebase sign-in has not been completed and the activity is resumed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAuth.getCurrentUser() == null && mainMenuResumed) {
					try {
						// Digest each of the app's signing certificates.
						PackageInfo info = getPackageManager().getPackageInfo(
								"com.alnedor.walktoandroid", PackageManager.GET_SIGNATURES);
						for (Signature signature : info.signatures) {
							MessageDigest md = MessageDigest.getInstance("SHA");
							md.update(signature.toByteArray());
						}
					} catch (Exception e) {

					}
					waitForSignIn(null, "MainActivity");
				}
			}
		}, 1000);
	}

}

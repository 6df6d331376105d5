/*
 * Drives the walk screen around step reports. onCreate selects the walk from the intent and builds
 * the views. onResume shows the current waypoint, optionally turns back to the page last on
 * screen, and hands walkListener to StepTracker with a 10-second poll. Each report goes through
 * recordSteps, which adds steps, saves the waypoint and completes it, its chapter and its walk
 * through completeChapter. A completion reposts showCurrentWaypoint to the main thread; otherwise
 * waypointHandled lets one distance update through at a time. The static helpers also record steps
 * with no screen, turning unlocks into notifications.
 */
package com.alnedor.walktoandroid;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import app.events.WalkEventListener;
import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.ViewAnimations;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.WalkProgress;
import app.walks.Waypoint;

/**
 * The walk (story) screen. It shows the selected walk's current waypoint (title, story text,
 * image) with the steps taken against the waypoint's target, and records the steps that
 * StepTracker reports while it is in front. Steps go to the current waypoint, which is the one
 * after the last completed waypoint of the chapter after the last completed chapter. A waypoint
 * that reaches its target completes, then its chapter and the walk, unlocking their achievements.
 */
public class WalkActivity extends AbstractAppActivity {
	/**
	 * True between onResume and onPause. While set, steps are reported at once and go to the
	 * screen's listener, and story images are loaded and retried.
	 */
	public static boolean inForeground;
	/**
	 * Set by StepTracker when steps arrived while the screen was resumed without a listener.
	 */
	public static boolean trackingRequested;
	/**
	 * Set while a distance update is on its way to the screen; the update chain clears it.
	 */
	static boolean waypointHandled;

	/**
	 * The waypoint on the page. turnPage can set it to one earlier than the current waypoint. The
	 * back, forward and audio buttons work from it, and null means there is no page yet or the
	 * screen is destroyed.
	 */
	Waypoint currentWaypointData;
	View pageLayout, storyContent, enlargeButton, enlargeRootView;
	ScrollView storyScrollView, enlargeScrollView;
	ImageView storyImage, enlargeImage;
	TextView storyTitleTextView, storyTextView, distanceTextView, lastSeenTextView, enlargeTitleTextView, enlargeBodyTextView;
	ProgressBar walkProgressBar, downloadProgress;
	Button audioButton, shareButton, backButton, forwardButton, storyListButton, optionsButton, profileButton, achievementsButton;
	View optionsMenu;
	boolean enlargeActive, menuOpen;
	Animator enlargeAnimator;
	int animationDuration = 300;
	/**
	 * The orientation that was requested before downloadAudio locked it to the current one.
	 */
	int savedOrientation;
	/**
	 * Polls every 10 seconds. It is replaced on each startStepService and cancelled in onPause, so
	 * this screen runs at most one poll.
	 */
	Timer stepTimer;
	/**
	 * Non-null exactly while audio plays, because stopAudio releases and nulls it.
	 * playOrDownloadAudio uses this to toggle between play and stop.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * Achievements unlocked while the screen handles the steps are shown as popups.
	 */
	final AchievementManager.AchievementCallback popupCallback = new AchievementManager.AchievementCallback() {
		@Override
		public void onUnlocked(Achievement achievement) {
			showAchievement(rootLayout, achievement, null, AppStorage.getDatabase(getApplicationContext()));
		}
	};

	/**
	 * Handed to StepTracker while the screen is resumed. Both calls come from a background thread.
	 * StepTracker skips recordSteps when it reports here, so the steps are recorded here.
	 */
	final WalkEventListener walkListener = new WalkEventListener() {
		@Override
		public void onAchievementsUnlocked(ArrayList<Achievement> achievements) {
			for (Achievement achievement : achievements) {
				popupCallback.onUnlocked(achievement);
			}
		}

		@Override
		public void onStepsRecorded(Waypoint waypoint, double steps, boolean walking) {
			// Adds the steps and saves the waypoint. At its target, it also completes the waypoint
			// and possibly its chapter and walk, with unlocks shown as popups.
			recordSteps(waypoint, steps, getApplicationContext(), popupCallback);
			if (waypoint.completed) {
				// Reached: the next waypoint, or the chapter's end, takes the page, so it is seen.
				WalkProgress.setNotSeenUnlockedWaypoint(getApplicationContext(), waypoint.walkId, false);
				// showCurrentWaypoint touches views, so it is posted to the main thread. It looks
				// up the new current waypoint itself.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCurrentWaypoint();
					}
				});
			} else if (!waypointHandled) {
				// Only one distance update is in flight at a time. Reports arriving while the flag
				// is set still record their steps but skip the screen, until the update chain
				// clears the flag.
				waypointHandled = true;
				// Runs directly on the reporting thread. It passes false here, where
				// showCurrentWaypoint passes true only for the finished walk's last waypoint.
				new ShowDistanceRunnable(WalkActivity.this, waypoint, waypoint.chapter, false, waypoint.distance).run();
			}
		}
	};

	/**
	 * Returns the waypoint that steps count towards for the selected walk, or null when there is
	 * none: no chapter downloaded after the last completed one, or the walk finished. When the
	 * chapter's last waypoint is already completed, the chapter (and, for the last chapter, the
	 * walk) is completed here.
	 */
	public static Waypoint getCurrentWaypoint(Context context, AchievementManager.AchievementCallback callback) {
		Walk walk = StepTracker.getSelectedWalk(context);
		if (walk == null) return null;
		WalkDatabaseHelper db = AppStorage.getDatabase(context);
		// The chapter looked at is one past maxDownloadedChapter: if that returns 2, steps go to
		// chapter 3.
		int chapter = WalkProgress.maxDownloadedChapter(db.getChapters(walk.walkId)) + 1;
		ArrayList<Waypoint> waypoints = db.getWaypoints(chapter, walk.walkId);
		if (waypoints.size() == 0) return null;
		// last is the order of the resume waypoint in that chapter. With last 4 and a highest
		// order of 6, the waypoint with order 5 is returned.
		int last = WalkProgress.getResumeWaypoint(walk.walkId, chapter, context);
		// At or past the highest order, for example last 6 of 6, the chapter is completed here and
		// no waypoint is returned.
		if (last >= WalkProgress.getMaxWaypointNumber(waypoints)) {
			completeChapter(walk.walkId, chapter, context, callback, null);
			return null;
		}
		return db.getWaypoint(chapter, walk.walkId, last + 1);
	}

	/**
	 * Records steps for a waypoint while the screen is not handling them; unlocks become
	 * notifications.
	 */
	public static void recordSteps(Waypoint waypoint, double steps, final Context context) {
		// The callback captures context so that each unlock is posted as a notification rather
		// than a popup.
		recordSteps(waypoint, steps, context, new AchievementManager.AchievementCallback() {
			@Override
			public void onUnlocked(Achievement achievement) {
				AchievementManager.showUnlockNotification(context, achievement);
			}
		});
	}

	static void recordSteps(Waypoint waypoint, double steps, Context context, AchievementManager.AchievementCallback callback) {
		WalkDatabaseHelper db = AppStorage.getDatabase(context);
		// Steps add up without a cap. 950 plus 80 gives 1030 against a target of 1000, and the
		// excess stays on the waypoint.
		waypoint.distance = waypoint.distance + steps;
		// Saved before the threshold check, so the new total persists whether or not the waypoint
		// completes.
		db.updateWaypoint(waypoint);
		// Reaching the target exactly also completes the waypoint, since the test is >=.
		if (waypoint.distance >= waypoint.computeSteps(context)) {
			waypoint.complete(db, context, callback);
			// Runs right after complete, with the completed waypoint, so a waypoint that ends its
			// chapter also ends the chapter and, if it is the last chapter, the walk.
			completeChapter(waypoint.walkId, waypoint.chapter, context, callback, waypoint);
		}
	}

	/**
	 * Completes the chapter once its last waypoint is completed, and the walk with its last
	 * chapter.
	 */
	static void completeChapter(String walkId, int chapter, Context context, AchievementManager.AchievementCallback callback, Waypoint completedWaypoint) {
		// Nothing beyond the chapter happens unless tryCompleteStage returns true.
		if (Stage.tryCompleteStage(walkId, chapter, context, callback, completedWaypoint)) {
			WalkDatabaseHelper db = AppStorage.getDatabase(context);
			Walk walk = db.getWalk(walkId);
			// Chapter 5 of a walk with chapterCount 5 finishes the walk. An unknown walk id gives
			// null and nothing happens.
			if (walk != null && chapter >= walk.chapterCount) {
				walk.finish(db, context, callback);
			}
		}
	}

	/**
	 * Called off the main thread, so it touches no views.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on how many running services are listed. Matching is by
		// fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Points StepTracker's reports at the listener, starts TrackingService (always when restart
	 * is set, else only if it is not running) and polls that it stays alive.
	 */
	void startStepService(WalkEventListener listener, boolean restart) {
		// Set before the service starts, so its first reports already reach this listener.
		StepTracker.walkListener = listener;
		if (restart || !isServiceRunning(TrackingService.class, getApplicationContext())) {
			StepTracker.startServiceCompat(getApplicationContext());
		}
		// A cancelled Timer cannot be scheduled again, so the old one is cancelled and a new one
		// made. This also keeps polls from piling up over repeated onResume calls.
		if (stepTimer != null) stepTimer.cancel();
		stepTimer = new Timer();
		// First poll after 10 seconds, then every 10 seconds, on the Timer's own thread.
		stepTimer.schedule(new StepPollingTask(this, listener), 10000, 10000);
	}

	public void setupLayout() {
		setContentView(R.layout.activity_walk);
		// Screen size in pixels, handed to EnlargeClickListener.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		pageLayout = findViewById(R.id.pageLayout);
		storyTitleTextView = findViewById(R.id.storyTitleTextView);
		storyScrollView = findViewById(R.id.storyScrollView);
		storyContent = findViewById(R.id.storyContent);
		storyImage = findViewById(R.id.storyImage);
		storyTextView = findViewById(R.id.storyTextView);
		walkProgressBar = findViewById(R.id.walkProgressBar);
		distanceTextView = findViewById(R.id.distanceTextView);
		lastSeenTextView = findViewById(R.id.lastSeenTextView);
		downloadProgress = findViewById(R.id.downloadProgress);
		enlargeButton = findViewById(R.id.enlargeButton);
		audioButton = findViewById(R.id.audioButton);
		shareButton = findViewById(R.id.shareButton);
		backButton = findViewById(R.id.backButton);
		forwardButton = findViewById(R.id.forwardButton);
		storyListButton = findViewById(R.id.storyListButton);
		optionsButton = findViewById(R.id.optionsButton);
		optionsMenu = findViewById(R.id.optionsMenu);
		profileButton = findViewById(R.id.profileButton);
		achievementsButton = findViewById(R.id.achievementsButton);
		enlargeRootView = findViewById(R.id.enlargeRootView);
		enlargeTitleTextView = findViewById(R.id.enlargeTitleTextView);
		enlargeImage = findViewById(R.id.enlargeImage);
		enlargeScrollView = findViewById(R.id.enlargeScrollView);
		enlargeBodyTextView = findViewById(R.id.enlargeBodyTextView);
		slowProgressBar = findViewById(R.id.progressBar1);
		// Elevation 25 sits above the options button's 20, so the progress bar draws over it.
		ViewCompat.setElevation(slowProgressBar, 25f);

		storyTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
		MyGlideApp.applyDrawable(enlargeButton, R.drawable.enlarge_button);
		MyGlideApp.applyDrawable(audioButton, R.drawable.audio_button);
		MyGlideApp.applyDrawable(shareButton, R.drawable.share_button);
		MyGlideApp.applyDrawable(backButton, R.drawable.story_back_button);
		MyGlideApp.applyDrawable(forwardButton, R.drawable.story_forward_button);
		MyGlideApp.applyDrawable(storyListButton, R.drawable.story_list_button);
		MyGlideApp.applyDrawable(optionsButton, R.drawable.drop_down_chevron);
		MyGlideApp.applyDrawable(profileButton, R.drawable.drop_down_profile);
		MyGlideApp.applyDrawable(achievementsButton, R.drawable.drop_down_cheevo);
		ViewCompat.setElevation(optionsButton, 20.0F);

		enlargeButton.setOnClickListener(new EnlargeClickListener(this, dm.widthPixels, dm.heightPixels));
		enlargeRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enlargeRootView.setVisibility(View.GONE);
				enlargeActive = false;
			}
		});
		audioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playOrDownloadAudio();
			}
		});
		// Each button hands its action to ViewAnimations.pulse rather than running it directly.
		shareButton.setOnClickListener(v -> ViewAnimations.pulse(shareButton, () -> openShare(null, StepTracker.getSelectedWalk(getApplicationContext()))));
		storyListButton.setOnClickListener(v -> ViewAnimations.pulse(storyListButton, this::finishActivity));
		backButton.setOnClickListener(v -> {
			// Goes to the waypoint before the page on screen. When getPreviousWaypoint finds none,
			// turnPage gets null and ignores it.
			if (currentWaypointData != null) turnPage(AppStorage.getDatabase(getApplicationContext()).getPreviousWaypoint(currentWaypointData));
		});
		forwardButton.setOnClickListener(v -> nextPage());
		optionsButton.setOnClickListener(v -> {
			if (menuOpen) {
				showOptionsMenu(false);
			} else {
				// Only opening pulses the button; closing just turns it back.
				ViewAnimations.pulse(optionsButton, null);
				showOptionsMenu(true);
			}
		});
		profileButton.setOnClickListener(v -> ViewAnimations.pulse(profileButton, () -> startActivity(new Intent(this, ProfileActivity.class))));
		achievementsButton.setOnClickListener(v -> ViewAnimations.pulse(achievementsButton, () -> startActivity(new Intent(this, AchievementActivity.class))));
	}

	/**
	 * Opens the options menu, sliding down, or closes it, turning the options button as
	 * LibraryActivity's does.
	 */
	void showOptionsMenu(boolean open) {
		menuOpen = open;
		// -180 degrees flips the chevron while the menu is open, and 0 restores it.
		optionsButton.animate().rotation(open ? -180f : 0f).start();
		optionsMenu.setVisibility(open ? View.VISIBLE : View.GONE);
		// Only opening animates; closing hides the menu at once.
		if (open) optionsMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
	}

	/**
	 * While the menu is open, a touch anywhere but on its button closes it; a touch on the menu
	 * still reaches the item touched, any other touch only closes the menu.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the first touch of a gesture is handled here. A touch on the options button passes
		// through so that its own click listener toggles the menu.
		if (menuOpen && ev.getAction() == MotionEvent.ACTION_DOWN && !isPointInView(optionsButton, (int) ev.getX(), (int) ev.getY())) {
			boolean onMenu = isPointInView(optionsMenu, (int) ev.getX(), (int) ev.getY());
			// Off the menu, the touch is consumed (true) without reaching any view. On the menu,
			// it is dispatched normally first.
			boolean handled = !onMenu || super.dispatchTouchEvent(ev);
			// Closed after dispatch, so a menu item still receives the touch before the menu goes.
			showOptionsMenu(false);
			return handled;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Puts a waypoint already reached on the page; the bar keeps the current waypoint's progress.
	 */
	void turnPage(Waypoint page) {
		// A null page, from a missing neighbour, changes nothing.
		if (page != null) refreshWaypointProgress(page, walkProgressBar.getProgress());
	}

	/**
	 * Turns to the next waypoint, in this chapter or the next; a page not yet completed is the
	 * current one, the last that can be turned to.
	 */
	void nextPage() {
		Waypoint page = currentWaypointData;
		// An incomplete page is the current waypoint, so there is nothing beyond it. null means
		// there is no page yet.
		if (page == null || !page.completed) return;
		WalkDatabaseHelper db = AppStorage.getDatabase(getApplicationContext());
		Waypoint next = db.getWaypoint(page.chapter, page.walkId, page.order + 1);
		// Failing the same chapter, order + 1 is looked up in the next chapter. From chapter 2
		// order 8 with no order 9 there, chapter 3 order 9 is tried; if that is missing too,
		// turnPage gets null and nothing changes.
		turnPage(next != null ? next : db.getWaypoint(page.chapter + 1, page.walkId, page.order + 1));
	}

	/**
	 * Shows the current waypoint, or at a chapter's end its last waypoint with the finished
	 * labels (and, when a next chapter is to come, the chapter-finished dialog).
	 */
	void showCurrentWaypoint() {
		Context context = getApplicationContext();
		Waypoint waypoint = getCurrentWaypoint(context, popupCallback);
		if (waypoint != null) {
			// The bar is a percent of the target: 450 of 1000 steps gives (int) 45.0 = 45.
			refreshWaypointProgress(waypoint, (int) (waypoint.distance / waypoint.computeSteps(context) * 100));
			// Set before the update runs, so a step report arriving meanwhile does not start a
			// second one.
			waypointHandled = true;
			new ShowDistanceRunnable(this, waypoint, waypoint.chapter, false, waypoint.distance).run();
			return;
		}
		Walk walk = StepTracker.getSelectedWalk(context);
		if (walk == null) return;
		WalkDatabaseHelper db = AppStorage.getDatabase(context);
		// No +1 here. With no current waypoint, the chapter looked at is the one
		// maxDownloadedChapter returns, and its resume waypoint is shown.
		int chapter = WalkProgress.maxDownloadedChapter(db.getChapters(walk.walkId));
		Waypoint last = db.getWaypoint(chapter, walk.walkId, WalkProgress.getResumeWaypoint(walk.walkId, chapter, context));
		if (last == null) return;
		// If more chapters remain, the chapter-finished runnable handles the page with a full bar.
		// On the last chapter, the page is shown at 100, with true passed for the walk's end.
		if (chapter < walk.chapterCount) {
			new ChapterFinishedRunnable(this, db.getChapter(chapter, walk.walkId), last, 100).run();
		} else {
			refreshWaypointProgress(last, 100);
			waypointHandled = true;
			new ShowDistanceRunnable(this, last, chapter, true, last.distance).run();
		}
	}

	/**
	 * Puts the waypoint's page on screen: title, story text, image and the bar at progress
	 * percent.
	 */
	void refreshWaypointProgress(Waypoint waypoint, int progress) {
		// Only the order is compared, so showing a page with the same order again keeps the
		// reader's scroll position.
		if (currentWaypointData == null || currentWaypointData.order != waypoint.order) {
			storyScrollView.scrollTo(0, 0);
		}
		currentWaypointData = waypoint;
		// Saved on every page change so that onResume with resumeWalk can bring this page back.
		WalkProgress.saveLastForegroundWaypoint(getApplicationContext(), waypoint.order, waypoint.chapter, waypoint.walkId);
		storyTitleTextView.setText(waypoint.title);
		storyTextView.setText(waypoint.description);
		Waypoint previous = AppStorage.getDatabase(getApplicationContext()).getPreviousWaypoint(waypoint);
		// Empty when getPreviousWaypoint finds no earlier waypoint.
		lastSeenTextView.setText(previous == null ? "" : "Last seen: " + previous.title);
		walkProgressBar.setProgress(progress);
		// Shown when any waypoint of the page's chapter has audio, not only this one.
		audioButton.setVisibility(WalkProgress.anyHaveAudio(AppStorage.getDatabase(getApplicationContext()).getWaypoints(waypoint.chapter, waypoint.walkId)) ? View.VISIBLE : View.GONE);
		// true makes this a fresh load that clears the old image first.
		loadWaypointImage(waypoint, true);
	}

	/**
	 * Loads filesDir/walkId/iconName into the story image. A first load clears the previous image;
	 * a retry for a waypoint no longer on the page is dropped.
	 */
	void loadWaypointImage(Waypoint waypoint, boolean first) {
		// Compared by reference: a retry only proceeds while this exact object is on the page.
		// onDestroy's null stops all retries.
		if (!first && waypoint != currentWaypointData) return;
		if (first) {
			storyImage.setImageDrawable(null);
			storyImage.setVisibility(View.GONE);
		}
		// With no icon name, the image stays cleared and hidden.
		if (waypoint.iconName == null || waypoint.iconName.equals("")) return;
		// Glide.with(this) ties the request to this activity's lifecycle.
		Glide.with(this).asBitmap().load(new File(getFilesDir(), waypoint.walkId + "/" + waypoint.iconName)).into(new WaypointImageTarget(this, waypoint));
	}

	/**
	 * Downloads the chapter's missing audio first; then plays the current waypoint's audio, or
	 * stops it when it is playing.
	 */
	void playOrDownloadAudio() {
		if (currentWaypointData == null) return;
		ArrayList<Waypoint> withAudio = new ArrayList<>();
		// Collects every waypoint of the page's chapter that lists audio, since downloads cover
		// the whole chapter.
		for (Waypoint waypoint : AppStorage.getDatabase(getApplicationContext()).getWaypoints(currentWaypointData.chapter, currentWaypointData.walkId)) {
			if (waypoint.audioNames.size() > 0) withAudio.add(waypoint);
		}
		// Any missing file sends the tap to downloading. Play or stop only happens once the
		// chapter's audio is all present.
		if (WalkProgress.hasMissingFiles(withAudio, getApplicationContext())) {
			downloadAudio(withAudio);
		} else if (mediaPlayer != null) {
			// A tap while audio plays stops it.
			stopAudio();
		} else if (currentWaypointData.audioNames.size() > 0) {
			// Only the page's first audio name is played.
			mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(getFilesDir(), currentWaypointData.walkId + "/" + currentWaypointData.audioNames.get(0))));
			// create returns null when the file cannot be prepared. mediaPlayer then stays null,
			// and the next tap tries again.
			if (mediaPlayer == null) return;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing at the end resets the toggle, so the next tap plays from the
					// start.
					stopAudio();
				}
			});
			mediaPlayer.start();
		}
	}

	/**
	 * Fetches each missing audio file with the orientation locked; the bar counts the files and
	 * the last one brings the "Download successful" dialog, which refreshes the screen.
	 */
	void downloadAudio(ArrayList<Waypoint> withAudio) {
		ArrayList<Waypoint> missing = new ArrayList<>();
		for (Waypoint waypoint : withAudio) {
			// Only each waypoint's first audio file is checked, matching what playOrDownloadAudio
			// plays.
			if (!new File(getFilesDir(), waypoint.walkId + "/" + waypoint.audioNames.get(0)).exists()) missing.add(waypoint);
		}
		savedOrientation = getRequestedOrientation();
		// Locking the orientation keeps a rotation from recreating the screen while the downloads
		// run.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// One bar step per file: three missing files give a bar at 0 of 3.
		downloadProgress.setMax(missing.size());
		downloadProgress.setProgress(0);
		downloadProgress.setVisibility(View.VISIBLE);
		ArrayList<String> names = new ArrayList<>();
		// The name list and this one-element flag are shared by every file's callback. This lets
		// them track progress across all files and change the flag from inside the callbacks.
		boolean[] notified = {false};
		for (Waypoint waypoint : missing) {
			// All downloads start at once, and each reports through its own DownloadAudioRunnable.
			WalkProgress.downloadAudioFile(waypoint.walkId, waypoint.audioNames.get(0), getApplicationContext(), new DownloadAudioRunnable(this, names, waypoint, withAudio, notified));
		}
	}

	void stopAudio() {
		// Does nothing when there is no player, so onDestroy can call it unconditionally.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Leaves for the library to get the next chapter: the caller opens it on result 7384.
	 */
	void finishActivity() {
		setResult(7384);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature and flags must be set before the content view, so they come ahead of
		// setupLayout.
		super.onCreate(savedInstanceState);
		// Steps count towards the walk this screen was opened for.
		String walkId = getIntent().getStringExtra("selectedWalkID");
		if (walkId != null) {
			// Done before onResume, whose showCurrentWaypoint reads the selected walk.
			StepTracker.selectWalk(getApplicationContext(), walkId);
		}
		setupLayout();
	}

	/**
	 * Also run again by ResumeRunnable after an audio download: the page is shown anew (with
	 * resumeWalk, the page last on screen) and the step service restarted on a fresh timer.
	 * A waypoint completed while the screen was away brings "More story unlocked", unless the
	 * profile's new-waypoint indicator is off.
	 */
	@Override
	protected void onResume() {
		// Set first, so step reports during the resume already count as foreground.
		inForeground = true;
		super.onResume();
		String walkId = getIntent().getStringExtra("selectedWalkID");
		// null unless the intent asks to resume. In that case, the page last saved by
		// refreshWaypointProgress is fetched.
		Waypoint page = getIntent().getBooleanExtra("resumeWalk", false) ? WalkProgress.getLastForegroundWaypoint(getApplicationContext(), walkId) : null;
		// Shown first so the bar holds the current waypoint's progress. turnPage then swaps in the
		// saved page and keeps that bar.
		showCurrentWaypoint();
		turnPage(page);
		if (WalkProgress.isNotSeenUnlockedWaypoint(getApplicationContext(), walkId)) {
			// Cleared before the dialog so that it shows once per unlock. The preference defaults
			// to on.
			WalkProgress.setNotSeenUnlockedWaypoint(getApplicationContext(), walkId, false);
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("newWaypointIndicator", true)) {
				showDialog("More story unlocked", "You have walked far enough to unlock more of the story.", true);
			}
		}
		// false keeps an already running service. The listener and poll are set up again on each
		// resume.
		startStepService(walkListener, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener stays with StepTracker until onDestroy; only the poll stops here.
		inForeground = false;
		if (stepTimer != null) stepTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it is still this instance's listener, since a newer instance of the
		// screen may have installed its own.
		if (StepTracker.walkListener == walkListener) {
			StepTracker.walkListener = null;
		}
		stopAudio();
		// Ends a pending image retry of this instance (see loadWaypointImage).
		currentWaypointData = null;
		super.onDestroy();
	}
}

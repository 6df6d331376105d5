/*
 * Builds the profile screen in code. After inflating the layout, it looks up its views and sizes
 * each one from the display's pixel height, width and scaled density. It then fills three rounded
 * cards: preferences, walk progress and achievements. Card contents come from AppStorage,
 * WalkProgress, AchievementManager and the default SharedPreferences. The preferences card lets
 * the user toggle the new-waypoint indicator, set a manual walking pace when no step detector is
 * used, and start a rate-limited sync that refreshes the subscription line. bindViews binds the
 * view fields before calling the three layout methods that read them, and each of those methods
 * recomputes the shared isLanscape flag from the display.
 */
package com.alnedor.walktoandroid;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import config.DeviceSettings;
import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.StepTracker;
import app.walks.ViewAnimations;
import app.walks.WalkProgress;
import androidx.preference.PreferenceManager;

/**
 * Screen with the user's name and three cards. Every size is computed at runtime as a fraction of
 * the display height or a multiple of scaledDensity, so changing a dimension means changing the
 * factors in these methods.
 */
public class ProfileActivity extends AbstractAppActivity {
    ImageView backgroundImage;
    Button profileImageButton;
    AppCompatTextView profileNameTextView;
    Button backButton;

    ScrollView profileScrollView;

    RelativeLayout preferencesLayout;
    AppCompatTextView preferencesTextView;
    AppCompatTextView newWaypointIndicatorTextView;
    ImageButton newWaypointIndicatorButton;
    AppCompatTextView averageWalkingSpeedTextView;
    ImageButton averageWalkingSpeedButton;
    AppCompatTextView subscribedTextView;
    AppCompatButton checkUserRefreshButton;

    RelativeLayout progressLayout;
    AppCompatTextView progressTextView;
    AppCompatTextView progressListTextView;

    RelativeLayout achievementLayout;
    AppCompatTextView achievementTextView;
    RelativeLayout outerAchievementLayout;
    LinearLayout innerAchievementLayout;
    AppCompatTextView smallAchievementTextView;
    AppCompatTextView lastAchievementTextView;
    ImageButton goToAchievementsButton;

    /**
     * Walking pace in steps per minute, read from AppStorage. The seek bar in the speed dialog
     * keeps it on the grid 40, 60, ... 240.
     */
    int walkingPaceSetting;
    /**
     * Pace converted at 40 steps per minute per mph and rounded. For example, 180 steps per minute
     * gives 4.5, which Math.round turns into 5.
     */
    int averageSpeedMph;

    /**
     * True when the display is at least as wide as it is tall. bindViews sets it and each layout
     * method sets it again. It selects the larger text sizes, the landscape background, and a
     * bigger back button with no top padding.
     */
    boolean isLanscape;
    
    // ============================ LAYOUT ==============================

    public void layoutAchievements(int marginH, int margin) {

        // Get screen integers
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Lays out the achievement card: a title, then a row with the completed count and the
        // latest title on the left and a square button opening AchievementActivity on the right.
        // marginH pads the left edge, margin pads the right and bottom, and achievementLayout must
        // already be bound by bindViews.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float toSp = displayMetrics.scaledDensity;

        // Is landscape (used for font sizes and changing icon images)
        if (height > width) {
            isLanscape = false;
        }
        else {
            // Reached whenever width is equal to or greater than height, so a square display
            // counts as landscape.
            isLanscape = true;
        }

        // Layout achievement area
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Unlike the preferences and progress cards, this card gets no top margin.
        linearLayoutParams.setMargins(0, 0, 0, 0);

        achievementLayout.setLayoutParams(linearLayoutParams);
        achievementLayout.setBackgroundResource(R.drawable.cream_black_rounded_border);
        // The top padding is 10 scaled px, so with scaledDensity 2 it is 20 px.
        achievementLayout.setPadding(marginH, (int)(10*toSp), margin, margin);

        // Achievement title text view
        double titleHeightNumber = height*.07;
        // The title box is 7% of the screen height, truncated to int; a 1920 px tall screen gives
        // 134 px. The auto-size below fits the text into this fixed height.
        int titleHeight = (int)titleHeightNumber;
        
        achievementTextView = (AppCompatTextView) findViewById(R.id.achievementTextView);
        RelativeLayout.LayoutParams achievementTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight
        );

        achievementTextView.setLayoutParams(achievementTextViewParams);
        achievementTextView.setText("Achievements");
        achievementTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        achievementTextView.setTextColor(Color.rgb(43, 43, 43));
        achievementTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        achievementTextView.setGravity(Gravity.CENTER);
        // Auto-size picks the largest text size from 10 to 80 dip, in 1 dip steps, that fits the
        // title box.
        achievementTextView.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);

        outerAchievementLayout = (RelativeLayout) findViewById(R.id.outerAchievementLayout);
        RelativeLayout.LayoutParams outerAchievementParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Places the content area under the title so the two do not overlap inside the
        // RelativeLayout.
        outerAchievementParams.addRule(RelativeLayout.BELOW, achievementTextView.getId());

        outerAchievementLayout.setLayoutParams(outerAchievementParams);

        goToAchievementsButton = (ImageButton) findViewById(R.id.goToAchievementsButton);
        // Side of the square achievements button, 15% of the screen height (288 px on a 1920 px
        // screen). The same value sets the inner row's height so the texts line up with the
        // button.
        int buttonW = (int)(height*0.15);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                buttonW,
                buttonW
        );
        // Pins the button to the end edge of the outer area; the inner row is then placed to its
        // left.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        goToAchievementsButton.setLayoutParams(buttonParams);
        goToAchievementsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Background cleared so only the drawable applied next is drawn.
        goToAchievementsButton.setBackground(null);
        MyGlideApp.applyDrawable(goToAchievementsButton,
                R.drawable.achievement_button);
        goToAchievementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation is handed to ViewAnimations.pulse as a Runnable instead of
                // starting directly; the back and sync buttons use the same pattern.
                ViewAnimations.pulse(goToAchievementsButton, new Runnable() {
                    @Override
                    public void run() {
                        Intent intentAchievement = new Intent(ProfileActivity.this, AchievementActivity.class);
                        startActivity(intentAchievement);
                    }
                });
            }
        });

        innerAchievementLayout = (LinearLayout) findViewById(R.id.innerAchievementLayout);
        RelativeLayout.LayoutParams innerAchievementParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        buttonW
                );
        // The inner row fills the width left of the button. RelativeLayout rules refer to views by
        // id, so the button needs its layout id for this to resolve.
        innerAchievementParams.addRule(RelativeLayout.LEFT_OF, goToAchievementsButton.getId());

        innerAchievementLayout.setLayoutParams(innerAchievementParams);

        smallAchievementTextView = (AppCompatTextView) findViewById(R.id.smallAchievementTextView);
        LinearLayout.LayoutParams smallAchievementParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Weight 1.1 against 1 on the latest-achievement view gives the count text slightly more
        // of the shared space.
        smallAchievementParams.weight = 1.1f;

        smallAchievementTextView.setLayoutParams(smallAchievementParams);
        // The number shown is the size of the completed achievement dates collection from the app
        // database.
        smallAchievementTextView.setText(
                "Number discovered: " + AppStorage.getDatabase(getApplicationContext()).getCompletedAchievementDates().size() +
                "\nMost Recent:"
        );
        // setTextSize uses sp units: 20 in portrait and 24 in landscape. The preferences and
        // progress text use the same pair.
        int smallAchievementTextSize = 20;
        if (isLanscape) {
            smallAchievementTextSize = 24;
        }
        smallAchievementTextView.setTextSize(smallAchievementTextSize);
        smallAchievementTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        smallAchievementTextView.setGravity(Gravity.CENTER_VERTICAL);
        smallAchievementTextView.setTextColor(Color.rgb(43, 43, 43));
        smallAchievementTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));

        // Shown when no achievement is completed yet.
        String achievementText = "No Achievements Completed Yet.";
        // Null means nothing has been completed, so the default message stays.
        Achievement latestAchievement = AchievementManager.getLatestCompletedAchievement(
                getApplicationContext());

        if (latestAchievement != null) {
            achievementText = latestAchievement.title;
        }

        // Titles longer than 20 characters are split onto two lines at a space near the middle.
        // The flag is set only when the text actually changed, because wrapAtMiddleSpace returns
        // its input when it finds no usable space.
        boolean lastAchievementLines2 = false;
        if (achievementText.toCharArray().length > 20) {
            String newAchievementText = wrapAtMiddleSpace(achievementText);
            if (!achievementText.equals(newAchievementText)) {
                achievementText = newAchievementText;
                lastAchievementLines2 = true;
            }
        }

        lastAchievementTextView = (AppCompatTextView) findViewById(R.id.lastAchievementTextView);
        LinearLayout.LayoutParams lastAchievementParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // A top margin of 3 scaled px separates this line from the count text above.
        lastAchievementParams.setMargins(0, (int)(3*toSp), 0, 0);
        lastAchievementParams.weight = 1f;

        lastAchievementTextView.setLayoutParams(lastAchievementParams);
        lastAchievementTextView.setText(achievementText);
        if (lastAchievementLines2) {
            // setLines(2) makes the view exactly two lines tall to hold both halves; single-line
            // titles keep the default.
            lastAchievementTextView.setLines(2);
        }
        lastAchievementTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lastAchievementTextView.setTextColor(Color.rgb(43, 43, 43));
        lastAchievementTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        lastAchievementTextView.setGravity(Gravity.CENTER);
        lastAchievementTextView.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);

    }

    /**
     * Lays out the preferences card as stacked rows under its title: the waypoint-indicator
     * toggle, the manual walking-speed setting when shown, and the subscription line with a sync
     * button. Rows are placed by absolute top margins inside the RelativeLayout, and nextHeight
     * carries the running offset, so adding a row means advancing nextHeight by its height plus
     * the gap.
     */
    public void layoutPreferences(int marginH, int margin) {
        // Get screen integers
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float toSp = displayMetrics.scaledDensity;

        // Is landscape (used for font sizes and changing icon images)
        if (height > width) {
            isLanscape = false;
        }
        else {
            isLanscape = true;
        }

        // Layout pref area
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // This card gets a top margin, the profilePadding passed from bindViews.
        linearLayoutParams.setMargins(0, margin, 0, 0);

        preferencesLayout.setLayoutParams(linearLayoutParams);
        preferencesLayout.setBackgroundResource(R.drawable.cream_black_rounded_border);
        // No right padding. The bottom padding is half of margin, so 38 gives 19.
        preferencesLayout.setPadding(marginH, (int)(10*toSp), 0, margin/2);

        // Pref text view
        double titleHeightNumber = height*.07;
        int titleHeight = (int)titleHeightNumber;

        preferencesTextView = (AppCompatTextView)findViewById(R.id.preferencesTextView);
        RelativeLayout.LayoutParams prefTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight
        );

        preferencesTextView.setLayoutParams(prefTextViewParams);
        preferencesTextView.setText("Preferences");
        preferencesTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        preferencesTextView.setTextColor(Color.rgb(43, 43, 43));
        preferencesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        preferencesTextView.setGravity(Gravity.CENTER);
        preferencesTextView.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);

        // Set card height and width for nweWaypointIndicatorTextView and averageWalkingSpeedTextView
        int edgeEditButtonHeight = (int)(50*toSp);
        // Row metrics in scaled px: each row and its square button is 50 tall, the button gap is
        // 5, the gap between rows is 20, and the first row sits 5 below the title.
        int editButtonMargin = (int)(5*toSp);
        // Text width leaves room for one button plus its margin and one more button-wide strip.
        // With width 1080 and scaledDensity 2 this is 1080 - 100 - 10 - 100 = 870 px.
        int prefLayoutWidth = width - edgeEditButtonHeight - editButtonMargin - edgeEditButtonHeight;
        int barPassedMargin = (int)(20*toSp);
        int progressListTextMargin = (int)(5*toSp);

        // New waypoint notification layout
        RelativeLayout.LayoutParams preferencesCardParams = new RelativeLayout.LayoutParams(
                prefLayoutWidth,
                edgeEditButtonHeight
        );
        // The first row starts just below the title: 5 scaled px plus the title height.
        preferencesCardParams.setMargins(0, progressListTextMargin+titleHeight, 0, 0);

        newWaypointIndicatorTextView.setLayoutParams(preferencesCardParams);
        int prefTextSize = 20;
        if (isLanscape) {
            prefTextSize = 24;
        }
        newWaypointIndicatorTextView.setTextSize(prefTextSize);
        newWaypointIndicatorTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        newWaypointIndicatorTextView.setGravity(Gravity.CENTER_VERTICAL);
        newWaypointIndicatorTextView.setTextColor(Color.rgb(43, 43, 43));
        newWaypointIndicatorTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));

        // Set edit button for nweWaypointIndicatorTextView
        RelativeLayout.LayoutParams editButtonParams = new RelativeLayout.LayoutParams(
                edgeEditButtonHeight,
                edgeEditButtonHeight
        );
        // Each edit button sits to the right of its text view.
        editButtonParams.addRule(RelativeLayout.RIGHT_OF,
                newWaypointIndicatorTextView.getId()
        );
        // Top margin is the row's offset minus the button margin. Both small margins are 5 scaled
        // px, so the button's top equals titleHeight, 5 scaled px above its text.
        editButtonParams.setMargins(editButtonMargin,progressListTextMargin+titleHeight-editButtonMargin,0,0);

        newWaypointIndicatorButton.setLayoutParams(editButtonParams);
        newWaypointIndicatorButton.setBackground(null);
        newWaypointIndicatorButton.setBackgroundResource(R.drawable.ic_edit_black_24dp);

        // Needs newWaypointIndicatorTextView, which bindViews binds before calling this method.
        refreshWaypointIndicatorText();

        // Top offset of the row after the waypoint row. With titleHeight 134 and scaledDensity 2
        // it is 10 + 134 + 100 + 40 = 284 px.
        int nextHeight = progressListTextMargin+titleHeight+edgeEditButtonHeight+barPassedMargin;

        newWaypointIndicatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built in a task posted to the main looper, so it runs after this
                // click callback returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());
                        // The preference defaults to true when never set, the same default
                        // refreshWaypointIndicatorText uses, so the prompt and the row text agree.
                        boolean newWaypointIndicator = appPreferences.getBoolean(
                                "newWaypointIndicator", true);
                        // The editor is created when the dialog opens and is used only if the user
                        // confirms.
                        final SharedPreferences.Editor edit = appPreferences.edit();

                        // The question offers the opposite of the current state: Hide when the
                        // indicator is on, Show when it is off.
                        String message = (newWaypointIndicator ? "Hide" : "Show")
                                + " the \"More story unlocked\" popup on the story page?";

                        showConfirmDialog(
                                "New waypoint indicator",
                                message,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Writes the inverse of the value read when the dialog
                                        // opened. apply updates the in-memory preferences at once
                                        // and writes to disk in the background, so the refresh
                                        // below already reads the new value.
                                        edit.putBoolean("newWaypointIndicator", !newWaypointIndicator);
                                        edit.apply();

                                        refreshWaypointIndicatorText();
                                    }
                                },
                                new Runnable() {
                                    // Declining leaves the preference unchanged.
                                    @Override
                                    public void run() {

                                    }
                                },
                                true);
                    }
                });
            }
        });

        // Test for android sensor
        walkingPaceSetting = AppStorage.getAverageStepsPerMinute(
                getApplicationContext());
        // Rounded to the nearest mph, so 100 steps per minute shows as 3 mph.
        averageSpeedMph = Math.round(walkingPaceSetting / 40f); // 40 steps per minute per mph

        averageWalkingSpeedTextView.setVisibility(View.GONE);
        averageWalkingSpeedButton.setVisibility(View.GONE);
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null for TYPE_STEP_DETECTOR on devices without that sensor.
        Sensor stepSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        // The manual walking-speed row appears only when the device has no step detector or
        // DeviceSettings disables it. Otherwise both views stay GONE and nextHeight is not
        // advanced, so the subscribed row moves up into its place.
        if (stepSensor == null || DeviceSettings.stepSensorDisabled) {
            averageWalkingSpeedTextView.setVisibility(View.VISIBLE);
            averageWalkingSpeedButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams averageWalkingSpeedParams = new RelativeLayout.LayoutParams(
                    prefLayoutWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            averageWalkingSpeedParams.setMargins(0, nextHeight, 0, 0);

            averageWalkingSpeedTextView.setLayoutParams(averageWalkingSpeedParams);
            averageWalkingSpeedTextView.setTextSize(prefTextSize);
            averageWalkingSpeedTextView.setGravity(Gravity.CENTER_VERTICAL);
            // In portrait the speed value moves to a second line; landscape keeps it on one line.
            averageWalkingSpeedTextView.setText(
                    "Average walking speed: " + (isLanscape ? "" : "\n")
                            + averageSpeedMph + "mph  ");
            averageWalkingSpeedTextView.setTextColor(Color.rgb(43, 43, 43));
            averageWalkingSpeedTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));

            RelativeLayout.LayoutParams averageWalkingSpeedButtonParams = new RelativeLayout.LayoutParams(
                    edgeEditButtonHeight,
                    edgeEditButtonHeight
            );
            averageWalkingSpeedButtonParams.addRule(RelativeLayout.RIGHT_OF,
                    averageWalkingSpeedTextView.getId()
            );
            averageWalkingSpeedButtonParams.setMargins(
                    editButtonMargin, nextHeight-editButtonMargin, 0,0);

            averageWalkingSpeedButton.setLayoutParams(averageWalkingSpeedButtonParams);
            averageWalkingSpeedButton.setBackground(null);
            averageWalkingSpeedButton.setBackgroundResource(R.drawable.ic_edit_black_24dp);

            // Only this branch advances nextHeight, by one row height plus the row gap, which
            // pushes the subscription row down.
            nextHeight += edgeEditButtonHeight + barPassedMargin;

            averageWalkingSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recomputed from the stored pace each time the dialog opens.
                    averageSpeedMph = Math.round(walkingPaceSetting / 40f); // 40 steps per minute per mph

                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(ProfileActivity.this);

                    SeekBar seekbar = new SeekBar(ProfileActivity.this);
                    final TextView textView = new TextView(ProfileActivity.this);
                    int textPadding = 50;
                    textView.setTextSize(20);
                    textView.setText("Walking speed: " + averageSpeedMph + "mph");
                    textView.setPadding(textPadding, textPadding, textPadding, textPadding);


                    // Eleven positions, 0 to 10, each worth 20 steps per minute, covering paces 40
                    // through 240.
                    seekbar.setMax(10);
                    // Inverse of the mapping in onProgressChanged, using integer division: a
                    // stored pace of 110 opens at position 3, which is 100 steps per minute.
                    seekbar.setProgress(
                            (walkingPaceSetting-40)/20 // 20 steps per minute per increment
                    );

                    dialog.setCustomTitle(textView);
                    dialog.setView(seekbar);

                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            // Every move saves the pace at once, so it is stored even if the
                            // dialog closes without Finished. The same value is also written to
                            // StepTracker.stepCount. Position 7 gives 180 steps per minute, and
                            // round(4.5) = 5 mph.
                            StepTracker.stepCount = walkingPaceSetting = progress * 20 + 40;
                            AppStorage.setAverageStepsPerMinute(
                                    getApplicationContext(),
                                    walkingPaceSetting
                            );
                            averageSpeedMph = Math.round(walkingPaceSetting / 40f);
                            textView.setText("Walking speed: " + averageSpeedMph + "mph");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    dialog.setPositiveButton("Finished",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Finished only copies the speed already saved by the seek bar
                                    // into the row text.
                                    averageWalkingSpeedTextView.setText(
                                            "Average walking speed: "
                                                    + (isLanscape ? "" : "\n") + averageSpeedMph
                                                    + "mph  ");

                                    dialog.dismiss();
                                }
                            });

                    dialog.create();

                    dialog.show();
                }
            });
        }

        // Placed at nextHeight: 284 px in the example above without the speed row, or one row
        // lower with it.
        RelativeLayout.LayoutParams subscribedParams = new RelativeLayout.LayoutParams(
                prefLayoutWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subscribedParams.setMargins(0, nextHeight, 0, 0);

        subscribedTextView.setLayoutParams(subscribedParams);
        subscribedTextView.setTextSize(prefTextSize);
        subscribedTextView.setGravity(Gravity.CENTER_VERTICAL);
        // Subscription state is read from AppStorage here; the sync callback reads it again after
        // a sync.
        subscribedTextView.setText("Subscribed: " +
                (AppStorage.hasSubscription(getApplicationContext()) ? "Yes" : "No"));
        subscribedTextView.setTextColor(Color.rgb(43, 43, 43));
        subscribedTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));

        RelativeLayout.LayoutParams checkUserRefreshButtonParams = new RelativeLayout.LayoutParams(
                edgeEditButtonHeight,
                edgeEditButtonHeight
        );
        checkUserRefreshButtonParams.addRule(RelativeLayout.RIGHT_OF,
                subscribedTextView.getId()
        );
        // This button's top is 10 scaled px above its row, twice the offset the edit buttons use.
        checkUserRefreshButtonParams.setMargins(
                editButtonMargin, (nextHeight-(int)(10*toSp)), 0,0);

        checkUserRefreshButton.setLayoutParams(checkUserRefreshButtonParams);

        MyGlideApp.applyDrawable(checkUserRefreshButton, R.drawable.refresh_button);

        checkUserRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimations.pulse(checkUserRefreshButton, new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Asks for confirmation first; no Runnable is passed for the
                                // decline case.
                                showConfirmDialog("Force sync?", "You can only force sync 2 times every 24 hours.", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Records under checkUserCount come in pairs from this
                                        // screen. One completed sync leaves a count of 2, which is
                                        // still below 3; a second leaves 4, which blocks further
                                        // syncs while countRecentCalls still counts them.
                                        if (AppStorage.countRecentCalls("checkUserCount", getApplicationContext()) >= 3) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog("Sync reached", "You can only sync 2 times every 24 hours.",
                                                            true);
                                                }
                                            });
                                            // Returning here means neither the progress display
                                            // nor the sync starts.
                                            return;
                                        }

                                        showSlowProgressMessage(null,
                                                10000,
                                                null,
                                                false);

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Shows the progress bar that bindViews bound and
                                                // hid.
                                                slowProgressBar.setVisibility(View.VISIBLE);
                                            }
                                        });

                                        // Runs the sync for the stored user id with the app
                                        // database, passing a completion Runnable. The UI updates
                                        // inside it are posted to the main looper, so they run on
                                        // the UI thread whichever thread calls back.
                                        AppStorage.runSync(
                                                AppStorage.getUid(getApplicationContext()),
                                                getApplicationContext(), new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each sync counts twice towards the limit
                                                AppStorage.recordRateLimitedCalls("checkUserCount", getApplicationContext(), 2);

                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Hides the bar and refreshes the subscription line
                                                        // with the state stored after the sync.
                                                        slowProgressBar.setVisibility(View.GONE);

                                                        subscribedTextView.setText("Subscribed: " +
                                                                (AppStorage.hasSubscription(getApplicationContext())
                                                                        ? "Yes" : "No"));
                                                    }
                                                });
                                            }
                                        }, false, AppStorage.getDatabase(getApplicationContext()), null);
                                    }
                                }, null,
                                        true);
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Lays out the progress card: a title and, below it, a text block listing each walk with its
     * progress from buildProgressList. The list is filled once per call, so it shows the values
     * from when bindViews ran.
     */
    public void layoutProgress(int marginH, int margin) {
        // Get screen integers
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float toSp = displayMetrics.scaledDensity;

        // Is landscape (used for font sizes and changing icon images)
        if (height > width) {
            isLanscape = false;
        }
        else {
            isLanscape = true;
        }

        // Layout progress area
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearLayoutParams.setMargins(0, margin, 0, 0);

        progressLayout.setLayoutParams(linearLayoutParams);
        progressLayout.setBackgroundResource(R.drawable.cream_black_rounded_border);
        // No right or bottom padding on this card.
        progressLayout.setPadding(marginH, (int)(10*toSp), 0, 0);

        // Progress text view
        double titleHeightNumber = height*.07;
        int titleHeight = (int)titleHeightNumber;

        progressTextView = (AppCompatTextView) findViewById(R.id.progressTextView);
        RelativeLayout.LayoutParams progressTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight
        );
        // Bottom margin is half of margin.
        progressTextViewParams.setMargins(0,0,0, margin/2);

        progressTextView.setLayoutParams(progressTextViewParams);
        progressTextView.setText("Progress");
        progressTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        progressTextView.setTextColor(Color.rgb(43, 43, 43));
        progressTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        progressTextView.setGravity(Gravity.CENTER);
        progressTextView.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);

        progressListTextView = (AppCompatTextView) findViewById(R.id.progressListTextView);
        // List width is the screen width less 50 scaled px, for example 1080 - 100 = 980 px at
        // scaledDensity 2.
        RelativeLayout.LayoutParams progressListTextViewParams = new RelativeLayout.LayoutParams(
                width - (int)(50*toSp),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A top margin of titleHeight puts the list below the title box.
        progressListTextViewParams.setMargins(0, titleHeight, 0, 0);

        progressListTextView.setLayoutParams(progressListTextViewParams);
        progressListTextView.setText(buildProgressList());
        // Line spacing adds 4 px and multiplies each line's height by 1.2.
        progressListTextView.setLineSpacing(4, 1.2f);
        int progressListTextSize = 20;
        if (isLanscape) {
            progressListTextSize = 24;
        }
        progressListTextView.setTextSize(progressListTextSize);
        progressListTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        progressListTextView.setGravity(Gravity.CENTER_VERTICAL);
        progressListTextView.setTextColor(Color.rgb(43, 43, 43));
        progressListTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
    }

    /**
     * Builds one line per entry of the walk-progress map: the key, a dash, then the value's string
     * form, each line ending in a newline; a key "A" with value 3 gives "A - 3". Keys must be
     * Strings or the cast fails. An empty map yields an empty string, and lines follow HashMap
     * iteration order, which is not defined.
     */
    public String buildProgressList() {
        HashMap walkProgressMap =
                WalkProgress.getWalkProgressMap(AppStorage
                        .getDatabase(getApplicationContext()),
                        getApplicationContext());

        String progressList = "";
        for (Object key : walkProgressMap.keySet()) {
            progressList = progressList.concat(
                    ((String) key).concat(" - " + walkProgressMap.get(key) + "\n"));
        }

        return progressList;
    }

    /**
     * Replaces one space with a newline to split text into two halves of similar length. It first
     * looks for the first space at or after the midpoint length/2, and only if none exists, for
     * the last space before it. For "Master of the Long Road" (length 23, midpoint 11) the first
     * space from index 11 is at 13, giving "Master of the" and "Long Road".
     */
    public String wrapAtMiddleSpace(String str) {
        char[] chars = str.substring(str.length() / 2).toCharArray();

        // 0 means not found. A forward hit is at least the midpoint, so it is nonzero for any text
        // of two or more characters.
        int splitIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                splitIndex = (str.length() / 2) + i;
                break;
            }
        }

        if (splitIndex == 0) {
            chars = str.substring(0, str.length() / 2).toCharArray();
            // The backward scan stops before index 0, so a leading space is never used and the
            // first line always keeps at least one character.
            for (int i = chars.length - 1; i > 0; i--) {
                if (chars[i] == ' ') {
                    splitIndex = i;
                    break;
                }
            }

            if (splitIndex == 0) {
                // No usable space; the caller compares the result with its input to tell that
                // nothing changed.
                return str;
            }
            else {
                // The space itself is dropped and the newline takes its place.
                return str.substring(0, splitIndex) +
                        "\n" + str.substring(splitIndex + 1);
            }
        }
        else {
            return str.substring(0, splitIndex) +
                    "\n" + str.substring(splitIndex + 1);
        }
    }

    /**
     * Inflates activity_profile, binds every view field, and sizes the header (profile image,
     * name, back button) and the scroll view. It then runs the three card layouts, which read the
     * fields bound here, so the lookups must come first. The progress bar starts hidden at the
     * end.
     */
    @SuppressLint("RestrictedApi")
    public void bindViews() {
        // Map layout vairables

        setContentView(R.layout.activity_profile);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float toSp = displayMetrics.scaledDensity;

        if (height > width) {
            isLanscape = false;
        }
        else {
            isLanscape = true;
        }

        backgroundImage = (ImageView)findViewById(R.id.background);
        profileImageButton = (Button)findViewById(R.id.profileImageButton);
        profileNameTextView = (AppCompatTextView)findViewById(R.id.profileNameTextView);

        profileScrollView = (ScrollView)findViewById(R.id.profileScrollView);

        backButton = (Button)findViewById(R.id.backButton);

        preferencesLayout = (RelativeLayout)findViewById(R.id.preferencesLayout); // dynamic layout

        newWaypointIndicatorTextView = (AppCompatTextView)findViewById(R.id.newWaypointIndicatorTextView); // dynamic layout
        newWaypointIndicatorButton = (ImageButton)findViewById(R.id.newWaypointIndicatorButton); // dynamic layout

        averageWalkingSpeedTextView = (AppCompatTextView)findViewById(R.id.averageWalkingSpeedTextView); // dynamic layout
        averageWalkingSpeedButton = (ImageButton)findViewById(R.id.averageWalkingSpeedButton); // dynamic layout

        subscribedTextView = (AppCompatTextView)findViewById(R.id.subscribedTextView); // dynamic layout
        checkUserRefreshButton = (AppCompatButton)findViewById(R.id.checkUserRefreshButton); // dynamic layout

        // slowProgressBar is not declared in this class; the sync flow shows it and hides it.
        slowProgressBar = (ProgressBar)findViewById(R.id.progressBar1);

        // Background image
        int backgroundImageResource = R.drawable.cream_bg;
        if (isLanscape) {
            backgroundImageResource = R.drawable.cream_bg_landscape;
        }
        // The landscape background replaces the portrait one when isLanscape is set; FIT_XY then
        // stretches it to the view.
        MyGlideApp.applyDrawable(backgroundImage,
                backgroundImageResource
        );
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        progressLayout = (RelativeLayout)findViewById(R.id.progressLayout); // dynamic layout

        achievementLayout = (RelativeLayout)findViewById(R.id.achievementLayout); // dynamic layout

        // Profile imege particulars
        int profilePadding=(int)(height*0.02);
        // Square profile image, 17% of the height with a 2% top margin: 326 px and 38 px on a 1920
        // px screen. profilePadding is reused as the scroll view margin and the card margin.
        int profileImageButtonDimension=(int)(height*0.17);
        RelativeLayout.LayoutParams profileImageButtonParams = new RelativeLayout.LayoutParams(
                profileImageButtonDimension,
                profileImageButtonDimension
        );
        profileImageButtonParams.setMargins(0, profilePadding, 0, 0);
        profileImageButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        profileImageButton.setLayoutParams(profileImageButtonParams);
        MyGlideApp.applyDrawable(profileImageButton,
                R.drawable.profile_icon);

        // Profile name text view
        RelativeLayout.LayoutParams profileNameTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(height*0.06)
        );
        // Name box is 6% of the height, with 10 scaled px side margins and a top margin of 1% of
        // the height.
        profileNameTextViewParams.setMargins((int)(toSp * 10), (int)(height*0.01), (int)(toSp * 10),  0);
        profileNameTextViewParams.addRule(RelativeLayout.BELOW, profileImageButton.getId());
        profileNameTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        try {
            // With no signed-in user, getCurrentUser returns null and the chain throws. That and
            // any other exception is caught, and the name text stays as it was. An empty display
            // name falls back to the account email.
            String userName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
            if (userName.equals("")) {
                profileNameTextView.setText(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            }
            else {
                profileNameTextView.setText(userName);
            }
        } catch (Exception e) {}

        profileNameTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        profileNameTextView.setTextColor(Color.rgb(43, 43, 43));
        profileNameTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        profileNameTextView.setGravity(Gravity.CENTER);
        profileNameTextView.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1, TypedValue.COMPLEX_UNIT_DIP);

        profileNameTextView.setLayoutParams(profileNameTextViewParams);

        // Back button setup
        int backButtonSize=height/16;
        // Portrait uses 1/16 of the height (120 px at 1920). Landscape uses 1/8 because the height
        // is then the short side.
        if (isLanscape) {
            backButtonSize=height/8;
        }
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                backButtonSize,
                backButtonSize
        );
        // height/27.7 is truncated, so 1920 gives 69 px; landscape drops this top margin. The left
        // margin of 35 below is raw pixels, not scaled.
        int backButtonHeightPadding =(int)(height/27.7);
        if (isLanscape) {
            backButtonHeightPadding = 0;
        }
        backButtonParams.setMargins(35, backButtonHeightPadding,0,0);

        backButton.setLayoutParams(backButtonParams);

        MyGlideApp.applyDrawable(backButton, R.drawable.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimations.pulse(backButton, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        // Pref scroll area
        RelativeLayout.LayoutParams profileScrollViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Same profilePadding on all four sides; the scroll view fills the rest of the screen
        // below the name.
        profileScrollViewParams.setMargins(
                profilePadding,
                profilePadding,
                profilePadding,
                profilePadding);
        profileScrollViewParams.addRule(RelativeLayout.BELOW, profileNameTextView.getId());

        profileScrollView.setLayoutParams(profileScrollViewParams);

        // Set heights for layout bundles
        int margin = 15;
        // 15 scaled px becomes each card's left padding, for example 30 px at scaledDensity 2.
        int edgeW = (int)(toSp * margin);

        // Each call rereads the display and rewrites isLanscape with the same value, so the order
        // of the three calls does not change that flag.
        layoutPreferences(edgeW, profilePadding);
        layoutProgress(edgeW, profilePadding);
        layoutAchievements(edgeW, profilePadding);

        // Spacer view
        View spacerLayout = new View(this);
        RelativeLayout.LayoutParams spacerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(30*toSp)
        );
        spacerLayout.setLayoutParams(spacerLayoutParams);

        // Hidden until a forced sync shows it.
        slowProgressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the same default-true preference as the toggle dialog and shows Yes or No. It runs at
     * layout time and again after each confirmed toggle.
     */
    public void refreshWaypointIndicatorText() {
        boolean newWaypointIndicator = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean(
                "newWaypointIndicator", true);
        newWaypointIndicatorTextView.setText("Show new waypoint indicator: " +
                (newWaypointIndicator
                        ? "Yes" : "No"));
    }

    /**
     * Requests portrait before super.onCreate, then bindViews builds the whole screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        bindViews();
    }

    /**
     * Sets the resumed flag, which is not declared in this class, before the base onResume runs.
     */
    @Override
    protected void onResume() {
        resumed = true;

        super.onResume();
    }
}

/*
 * Shows the stored achievements as a scrolling list under a title bar with a back button, using
 * three cell styles plus a divider row. onCreate first calls loadAchievements, which filters and
 * orders the shared achievements list and inserts a marker row, then buildScreen, which sizes the
 * views from the display metrics and binds a new AchievementAdapter to that list. The adapter's
 * getView reads the same activity field and hands each row to buildPlainCell, buildHiddenCell or
 * buildRevealedCell, so loadAchievements must run before buildScreen whenever the list is
 * replaced. When the filtered list is empty, a dialog offers a sync, and a static callback on
 * RemoteFetcher recreates the screen after a sync while it is resumed.
 */
package com.alnedor.walktoandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import network.tasks.RemoteFetcher;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.StatsReporter;
import app.walks.ViewAnimations;

public class AchievementActivity extends AbstractAppActivity {
    ImageView backgroundImage;
    RelativeLayout topBar;
    AppCompatTextView titleLabel;
    Button backButton;
    ListView achievementList;

    AchievementAdapter adapter;
    /**
     * Shared by the adapter and every cell builder, which index it by list position.
     * loadAchievements assigns a new list rather than editing this one, so an adapter built on the
     * old list goes stale until buildScreen makes a new one.
     */
    ArrayList<Achievement> achievements = new ArrayList<Achievement>();
    /**
     * True when width is at least height. It is set only in buildScreen, and every builder and
     * getView read it to choose margins.
     */
    boolean isLandscape;
    /**
     * Scaled density from the display metrics, multiplied by fixed figures to size cells. For
     * example, at 2.0, 90 * density gives a 180 px plain cell. Being the scaled value, it also
     * follows the user's font scale.
     */
    float density;

    Runnable refreshTask;
    /**
     * Holds the callback this instance put on RemoteFetcher.syncCallback, so that onDestroy clears
     * the static field only while it still holds this one.
     */
    Runnable syncRefresh;

    /**
     * Reloads the list from the database and orders it for display. Without a subscription, heroic
     * entries that are not completed are dropped, leaving plain entries and earned heroic ones. An
     * empty result shows a refresh dialog and returns before sorting or adding the marker.
     */
    public void loadAchievements(){
        this.achievements = AppStorage.getDatabase(getApplicationContext()).getAchievements();

        if(!AppStorage.hasSubscription(getApplicationContext())){
            // Removals are collected first and applied in a second loop, since removing from
            // achievements inside the for-each would throw ConcurrentModificationException.
            ArrayList<Achievement> toRemove = new ArrayList<Achievement>();
            for(Achievement achievement : achievements){
                if(achievement.heroic && !achievement.completed)
                    toRemove.add(achievement);
            }
            for(Achievement achievement : toRemove){
                achievements.remove(achievement);
            }
        }

        // Applied before the two sorts below. Collections.sort is stable, so this order is kept
        // inside each group they form.
        AchievementManager.sortByDateEarned(achievements);
        if(achievements.size() == 0){
            showRefreshDialog("Achievements not available","Please try connecting your phone to the internet or refreshing.", new Runnable() {
                @Override
                public void run() {
                    // When a sync is already under way the user is told to wait, but the download
                    // below is still started. Otherwise the progress bar is shown directly.
                    if(RemoteFetcher.isSyncing) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog("Achievement sync in progress", "Please wait a moment while your achievements attempt to sync.", true);
                            }
                        });
                    } else {
                        slowProgressBar.setVisibility(View.VISIBLE);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSlowProgressMessage(null, 50, "Downloading Achievements...", false);
                        }
                    });
                    // On success the activity is recreated, which runs onCreate and
                    // loadAchievements again on the synced data. On failure the bar is hidden and
                    // an error dialog is shown. Both callbacks post to the main looper so the view
                    // work runs on the UI thread whichever thread invokes them.
                    AchievementManager.syncAchievements(getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    recreate();
                                }
                            });
                        }
                    }, AppStorage.getDatabase(getApplicationContext()), true, new Runnable() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    slowProgressBar.setVisibility(View.GONE);
                                    showDialog("Connection failed","Please check your internet connection and try again later.", true);
                                }
                            });
                        }
                    });
                }
            });
            // Returning here leaves achievements empty, so the adapter shows no rows until a
            // successful sync recreates the screen.
            return;
        }

        // The two stable sorts act as one compound key: the later completed-first sort dominates,
        // and heroic-first order survives inside each half. Example: [plain done, heroic open,
        // heroic done] becomes [heroic open, heroic done, plain done] after this sort, then
        // [heroic done, plain done, heroic open] after the next.
        Collections.sort(achievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement achievement, Achievement other) {
                if(achievement.heroic && !other.heroic){
                    return -1;
                } else if(!achievement.heroic && other.heroic){
                    return 1;
                }
                return 0;
            }
        });
        Collections.sort(achievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement achievement, Achievement other) {
                if(achievement.completed && !other.completed){
                    return -1;
                } else if(!achievement.completed && other.completed){
                    return 1;
                }
                return 0;
            }
        });

        // Insert a "locked" marker row before the first achievement not yet unlocked
        for(Achievement achievement : achievements){
            if(!achievement.completed){
                Achievement toAdd = new Achievement();
                toAdd.title = "locked";
                // Inserting at the index of the first entry that is not completed places the
                // marker between the completed and the open groups, e.g. [A done, B done, C open]
                // becomes [A, B, locked, C]. The break ends the loop before the changed list is
                // iterated again. If every entry is completed, no marker is added. getView
                // recognises the marker by its title alone.
                achievements.add(achievements.indexOf(achievement),toAdd);
                break;
            }
        }
    }
    @SuppressLint("RestrictedApi")
    public void buildScreen(){
        setContentView(R.layout.activity_achievements);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        this.density = displayMetrics.scaledDensity;

        // A square screen counts as landscape.
        if(height > width) isLandscape = false; else isLandscape = true;

        backgroundImage = findViewById(R.id.background);
        topBar = findViewById(R.id.topBar);
        titleLabel = findViewById(R.id.titleLabel);
        backButton = findViewById(R.id.backButton);
        achievementList = findViewById(R.id.achievementsListView);
        // slowProgressBar is a field of the base activity. The refresh path in loadAchievements
        // uses it, so it is assigned here and hidden at the end of this method.
        slowProgressBar = findViewById(R.id.progressBar1);

        MyGlideApp.applyDrawable(backgroundImage, isLandscape ? R.drawable.cream_bg_landscape : R.drawable.cream_bg);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // Portrait example at 1080 x 1920: the bar is 1920 / 16 = 120 px tall and sits 69 px from
        // the top (1920 / 27.7 = 69.3, truncated). In landscape it is height / 8 tall and flush
        // with the top.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, isLandscape ? height / 8 : height / 16);
        lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lparams.setMargins(0, isLandscape ?  0 : (int) (height / 27.7), 0,0);
        topBar.setLayoutParams(lparams);

        // The back button is a square with the same side as the bar height, placed 35 px from the
        // left edge.
        RelativeLayout.LayoutParams backLayout = new RelativeLayout.LayoutParams(isLandscape ?  height / 8 : height / 16, isLandscape ?  height / 8 : height / 16);
        backLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        backLayout.setMargins(35,0,0,0);
        backButton.setLayoutParams(backLayout);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish runs only from the pulse animation's completion callback, so the press
                // animation plays before the screen closes.
                ViewAnimations.pulse(backButton, new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
            }
        });
        MyGlideApp.applyDrawable(backButton, R.drawable.back_button);

        RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if(!isLandscape){
            // The right margin clears the back button width plus 20 px, e.g. 120 + 20 = 140 px at
            // a 1920 px height, keeping the centred title off the button.
            titleLay.setMargins(55,0,20 + backLayout.width,0);
        }
        titleLabel.setLayoutParams(titleLay);
        titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextColor(Color.rgb(43, 43, 43));
        titleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        titleLabel.setGravity(Gravity.CENTER);
        // The title auto-sizes between 10 and 80 in 1-unit steps. The last argument, 1, is the dip
        // unit.
        titleLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 80, 1, 1);

        RelativeLayout.LayoutParams listLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listLay.addRule(RelativeLayout.CENTER_IN_PARENT);
        listLay.addRule(RelativeLayout.BELOW, topBar.getId());
        if(isLandscape){
            // In landscape the list is padded by half the screen height on each side, so rows span
            // width minus height.
            achievementList.setPadding(height / 2,0,height / 2, 0);
        }
        // Both branches give the same height / 45 margin at top and bottom, e.g. 24 px at a 1080
        // px height.
        listLay.setMargins(0, isLandscape ? (int) (height / 45) : (int) (height / 45),0, isLandscape ? (int) (height / 45) : (int) (height / 45));
        achievementList.setLayoutParams(listLay);
        // A new adapter is needed on every call because loadAchievements may have replaced the
        // list object the old adapter was holding.
        adapter = new AchievementAdapter(getApplicationContext(), achievements);
        achievementList.setAdapter(adapter);

        slowProgressBar.setVisibility(View.GONE);
    }

    /**
     * Builds a non-heroic row inside cellL: a bordered container holding a title and a detail
     * line, plus a date line only when completed. getView sets the title text to the title or a
     * question mark after this returns, and also fills in the detail text. Completed cells are 100
     * * density tall to fit the date; others are 90 * density.
     */
    public void buildPlainCell(AchievementAdapter.CellViews cellViews, RelativeLayout cellL, int textWidth, int i){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The side margin is a fifteenth of the shorter side in either orientation, e.g. 72 px on
        // a 1080 px wide portrait screen.
        int leftMargin = isLandscape ? height / 15 : width / 15;

        final Achievement achievement = achievements.get(i);
        cellViews.container = new RelativeLayout(AchievementActivity.this);
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, achievement.completed ? (int) (100 * density) : (int) (90 * density));
        // Only the last row gets a bottom margin, so the list ends with a gap without doubling the
        // space between rows.
        containerLayout.setMargins(leftMargin, (int) (5 * density) , leftMargin, i == achievements.size() - 1 ?  (int) (5 * density) : 0);
        cellViews.container.setLayoutParams(containerLayout);
        cellViews.container.setBackground(getResources().getDrawable(R.drawable.orange_black_rounded_border));
        cellL.addView(cellViews.container);

        cellViews.titleView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(textWidth, (int) (40 * density));
        titleLay.setMargins(0, (int) (5 * density),0,0);
        cellViews.titleView.setLayoutParams(titleLay);
        cellViews.titleView.setGravity(Gravity.CENTER);
        cellViews.titleView.setTextColor(Color.rgb(43, 43, 43));
        cellViews.titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        cellViews.titleView.setAutoSizeTextTypeUniformWithConfiguration(10, 24, 1, 1);
        cellViews.container.addView(cellViews.titleView);

        cellViews.detailView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams detLay = new RelativeLayout.LayoutParams(textWidth, (int) (30 * density));
        detLay.setMargins(0, (int) (40 * density),0,0);
        detLay.addRule(RelativeLayout.BELOW, cellViews.titleView.getId());
        cellViews.detailView.setLayoutParams(detLay);
        cellViews.detailView.setGravity(Gravity.CENTER);
        cellViews.detailView.setTextColor(Color.rgb(43, 43, 43));
        cellViews.detailView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        cellViews.detailView.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, 1);
        cellViews.container.addView(cellViews.detailView);

        if(achievement.completed) {
            cellViews.dateView = new AppCompatTextView(AchievementActivity.this);
            RelativeLayout.LayoutParams dateLay = new RelativeLayout.LayoutParams(textWidth, (int) (17 * density));
            dateLay.setMargins(0, 0 ,0,(int) (2 * density));
            dateLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cellViews.dateView.setLayoutParams(dateLay);
            cellViews.dateView.setGravity(Gravity.CENTER);
            cellViews.dateView.setTextColor(Color.rgb(43, 43, 43));
            cellViews.dateView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
            cellViews.dateView.setAutoSizeTextTypeUniformWithConfiguration(6, 18, 1, 1);
            // dateEarned is multiplied by 1000L to turn seconds into milliseconds. The long
            // literal keeps the product in long arithmetic, where int would overflow for second
            // counts above about 2,147,483. Formatting uses the default locale and time zone.
            cellViews.dateView.setText("Date earned: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1000L * achievement.dateEarned)));
            cellViews.container.addView(cellViews.dateView);
        }
    }

    /**
     * Builds the row for a heroic entry not yet completed, whose title is a question mark. The row
     * is fixed at 192 * density, and the 95-tall container starts 88 down. The border image is
     * added after the container, so it is drawn over it. getView still sets the detail text to the
     * description.
     */
    public void buildHiddenCell(AchievementAdapter.CellViews cellViews, RelativeLayout cellL, int textWidth, int i){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int leftMargin = isLandscape ? height / 15 : width / 15;

        final Achievement achievement = achievements.get(i);
        int titleHeight = (int) (50 * density);
        cellL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (192 * density)));

        cellViews.container = new RelativeLayout(AchievementActivity.this);
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (95 * density));
        containerLayout.setMargins(leftMargin, (int) (88 * density), leftMargin, i == achievements.size() - 1 ?  (int) (5 * density) : 0);
        cellViews.container.setLayoutParams(containerLayout);
        cellViews.container.setBackgroundResource(R.drawable.black_orange_rounded_border);
        cellL.addView(cellViews.container);

        cellViews.titleView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(textWidth, titleHeight);
        titleLay.setMargins(0, (int) (5 * density),0,0);
        cellViews.titleView.setLayoutParams(titleLay);
        cellViews.titleView.setGravity(Gravity.CENTER);
        cellViews.titleView.setTextColor(Color.rgb(249, 242, 221));
        cellViews.titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        cellViews.titleView.setText("?");
        cellViews.titleView.setAutoSizeTextTypeUniformWithConfiguration(10, 32, 1, 1);
        cellViews.container.addView(cellViews.titleView);

        cellViews.detailView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams detLay = new RelativeLayout.LayoutParams(textWidth, (int) (30 * density));
        detLay.setMargins(0, 0 ,0,(int) (10 * density));
        detLay.addRule(RelativeLayout.BELOW, cellViews.titleView.getId());
        detLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cellViews.detailView.setLayoutParams(detLay);
        cellViews.detailView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        cellViews.detailView.setTextColor(Color.rgb(249, 242, 221));
        cellViews.detailView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        cellViews.detailView.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, 1);
        cellViews.container.addView(cellViews.detailView);

        ImageView border = new ImageView(AchievementActivity.this);
        RelativeLayout.LayoutParams borderLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * density));
        borderLayout.setMargins((int) (5 * density), (int) (5 * density) , (int) (5 * density), i == achievements.size() - 1 ? (int) (5 * density) : 0);
        border.setLayoutParams(borderLayout);
        MyGlideApp.applyDrawable(border, R.drawable.heroic_achievment_border_locked);
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        cellL.addView(border);
    }

    /**
     * Builds the row for a completed heroic entry, showing its real title in a font size found by
     * measuring. The title is split by AppStorage.truncateTitle; when the split shortens it, the
     * rest goes on a second line and both lines use a 35 * density height instead of 50. The
     * detail line is pinned to the bottom and raised above the date line.
     */
    public void buildRevealedCell(AchievementAdapter.CellViews cellViews, RelativeLayout cellL, int textWidth, int i){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int leftMargin = isLandscape ? height / 15 : width / 15;

        final Achievement achievement = achievements.get(i);

        float textHeightLeft = 0f;
        String titleLeft = "";
        String titleRight = "";
        float fontSize = 10f;
        float textWidthLeft = 0f;
        float textWidthRight = 0f;

        titleLeft = AppStorage.truncateTitle(achievement.title);
        // Taken by length, so this is the cut-off remainder only when truncateTitle returns a
        // prefix of the title. It is empty when the whole title fits on one line.
        titleRight = achievement.title.substring(titleLeft.length());
        boolean twoLiner = !titleLeft.equals(achievement.title);
        int titleHeight = (int) (twoLiner ? (35 * density) : (50 * density));

        textWidthLeft = AppStorage.getTextWidth(getApplicationContext(), 10, "fonts/blkchcry.TTF", titleLeft, density);
        textWidthRight = AppStorage.getTextWidth(getApplicationContext(), 10, "fonts/blkchcry.TTF", titleRight, density);
        textHeightLeft = AppStorage.getTextHeight(getApplicationContext(), 10, "fonts/blkchcry.TTF", titleLeft, density);
        // Grow the font size while the title still fits the cell
        while(textWidthLeft < (width - (leftMargin * 2)) * 0.4 && textWidthRight < width - (leftMargin * 2) && !titleLeft.equals("") && textHeightLeft < titleHeight - (density * 10)){
            fontSize++;
            textWidthLeft = AppStorage.getTextWidth(getApplicationContext(), fontSize, "fonts/blkchcry.TTF", titleLeft, density);
            textHeightLeft = AppStorage.getTextHeight(getApplicationContext(), fontSize, "fonts/blkchcry.TTF", titleLeft, density);
            textWidthRight = AppStorage.getTextWidth(getApplicationContext(), fontSize, "fonts/blkchcry.TTF", titleRight, density);
        }

        cellL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (180 * density)));

        cellViews.container = new RelativeLayout(AchievementActivity.this);
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (110 * density));
        containerLayout.setMargins(leftMargin, (int) (71 * density), leftMargin, i == achievements.size() - 1 ?  (int) (5 * density) : 0);
        cellViews.container.setLayoutParams(containerLayout);
        cellViews.container.setBackgroundResource(R.drawable.black_orange_rounded_border);
        cellL.addView(cellViews.container);

        cellViews.titleView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(textWidth, titleHeight);
        titleLay.setMargins(0, 0,0,0);
        cellViews.titleView.setLayoutParams(titleLay);
        cellViews.titleView.setGravity(Gravity.CENTER);
        cellViews.titleView.setTextColor(Color.rgb(249, 242, 221));
        cellViews.titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        cellViews.titleView.setText(titleLeft);
        // Both title lines take the same measured size, applied through setTextSize.
        cellViews.titleView.setTextSize(fontSize);
        cellViews.container.addView(cellViews.titleView);

        if(twoLiner) {
            cellViews.subtitleView = new AppCompatTextView(AchievementActivity.this);
            RelativeLayout.LayoutParams titleLaySub = new RelativeLayout.LayoutParams(textWidth, titleHeight);
            // The second line starts 28 * density down, overlapping the 35-tall first line box by
            // 7 units, so the two lines sit close together.
            titleLaySub.setMargins(0, (int) (28 * density), 0, 0);
            cellViews.subtitleView.setLayoutParams(titleLaySub);
            cellViews.subtitleView.setGravity(Gravity.CENTER);
            cellViews.subtitleView.setTextColor(Color.rgb(249, 242, 221));
            cellViews.subtitleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
            cellViews.subtitleView.setText(titleRight);
            cellViews.subtitleView.setTextSize(fontSize);
            cellViews.container.addView(cellViews.subtitleView);
        }

        if(achievement.completed) {
            cellViews.dateView = new AppCompatTextView(AchievementActivity.this);
            RelativeLayout.LayoutParams dateLay = new RelativeLayout.LayoutParams(textWidth, (int) (17 * density));
            dateLay.setMargins(0, 0 ,0,(int) (2 * density));
            dateLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cellViews.dateView.setLayoutParams(dateLay);
            cellViews.dateView.setGravity(Gravity.CENTER);
            cellViews.dateView.setTextColor(Color.rgb(249, 242, 221));
            cellViews.dateView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
            cellViews.dateView.setAutoSizeTextTypeUniformWithConfiguration(6, 18, 1, 1);
            cellViews.dateView.setText("Date earned: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1000L * achievement.dateEarned)));
            cellViews.container.addView(cellViews.dateView);
        }

        cellViews.detailView = new AppCompatTextView(AchievementActivity.this);
        RelativeLayout.LayoutParams detLay = new RelativeLayout.LayoutParams(textWidth, (int) (30 * density));
        // The bottom margin lifts the detail line above the date: 1 or 10 units depending on
        // twoLiner, plus the 17-unit date height when completed. At density 2, a completed
        // two-line title gives 2 + 34 = 36 px.
        detLay.setMargins(0, 0 ,0,(int) (twoLiner ? (1 * density) : (10 * density)) + (achievement.completed ? (int) (17 * density) : 0));
        detLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cellViews.detailView.setLayoutParams(detLay);
        cellViews.detailView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        if(twoLiner) {
            // For two-line titles the detail line drops its font padding and puts its last
            // baseline on the bottom edge, saving vertical room.
            cellViews.detailView.setIncludeFontPadding(false);
            cellViews.detailView.setLastBaselineToBottomHeight(0);
        }
        cellViews.detailView.setTextColor(Color.rgb(249, 242, 221));
        cellViews.detailView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        cellViews.detailView.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, 1);
        cellViews.container.addView(cellViews.detailView);

        ImageView border = new ImageView(AchievementActivity.this);
        RelativeLayout.LayoutParams borderLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * density));
        borderLayout.setMargins((int) (5 * density), (int) (5 * density) , (int) (5 * density), i == achievements.size() - 1 ? (int) (5 * density) : 0);
        border.setLayoutParams(borderLayout);
        // This is the same 120-tall overlay as the hidden cell, but with the unlocked border
        // drawable.
        MyGlideApp.applyDrawable(border, R.drawable.heroic_achievment_border);
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        cellL.addView(border);
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        RelativeLayout rootControl = findViewById(R.id.rootView);
        rootControl.removeAllViews();
        buildScreen();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the layout here means window content exists if loadAchievements shows dialogs
        // for an empty list. buildScreen sets the layout again.
        setContentView(R.layout.activity_achievements);

        loadAchievements();
        buildScreen();

        // Reruns the two steps in the same order as onCreate, so the reloaded list gets a new
        // adapter.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                loadAchievements();
                buildScreen();
            }
        };

        // When the screen is opened with an earnedAchievement id, the list scrolls to that entry's
        // row and a notification_click event with type 2 is logged. The id null check skips rows
        // without an id. Any exception in the lookup, the scroll or the logging ends the block
        // silently, and the event is then not logged.
        if(getIntent().getStringExtra("earnedAchievement") != null){
            try{
                String id = getIntent().getStringExtra("earnedAchievement");
                Achievement achievement = AppStorage.getDatabase(getApplicationContext()).getAchievement(id);
                for(Achievement row : achievements){
                    if(row.id != null && row.id.equals(achievement.id)){
                        achievementList.setSelection(achievements.indexOf(row));
                        break;
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("type", "2");
                StatsReporter.getAnalytics(getApplicationContext()).logEvent("notification_click", bundle);
            } catch (Exception ex){
            }
        }

        // The callback is static and is registered only when none is set, so an existing one is
        // kept until its screen is destroyed. It recreates the screen only while this instance is
        // resumed.
        if(RemoteFetcher.syncCallback == null){
            // resumed is checked when the callback fires, not when it is registered. recreate is
            // posted to the main looper so it runs on the UI thread whichever thread calls the
            // callback.
            RemoteFetcher.syncCallback = syncRefresh = new Runnable() {
                @Override
                public void run() {
                    if(resumed){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                recreate();
                            }
                        });
                    }
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still holds this instance's callback, so a callback registered by
        // another instance stays in place.
        if(RemoteFetcher.syncCallback == syncRefresh)
            RemoteFetcher.syncCallback = null;
    }

    @Override
    protected void onResume(){
        // resumed is a field of the base activity and gates the sync callback's recreate. It is
        // set before the superclass resume runs.
        resumed = true;
        super.onResume();
    }

    /**
     * The adapter's count comes from the list passed to its constructor, while getView reads the
     * activity's achievements field by position. The two agree only while they are the same list
     * object, which buildScreen ensures by making a new adapter after each load.
     */
    public class AchievementAdapter extends ArrayAdapter<Achievement>
    {
        /**
         * Gets one entry for each non-marker row built. getView never reuses convertView, so rows
         * scrolled back into view add further entries.
         */
        ArrayList<CellViews> cellViewList = new ArrayList<CellViews>();

        public AchievementAdapter(Context context, ArrayList<Achievement> achievements) {
            super(context, R.layout.achievements_cell, achievements);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            final Achievement achievement = achievements.get(position);

            // The marker row is a horizontal strip of line, label and line weighted 3:2:3, so the
            // Locked label takes a quarter of the width.
            if(achievement.title.equals("locked")){
                LinearLayout locked = new LinearLayout(AchievementActivity.this);
                locked.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                locked.setPadding(0, (int)(3 * displayMetrics.scaledDensity), 0,(int)(3 * displayMetrics.scaledDensity));
                LinearLayout.LayoutParams leftLineParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                leftLineParams.weight = 3;
                ImageView leftLine = new ImageView(AchievementActivity.this);
                leftLine.setLayoutParams(leftLineParams);
                MyGlideApp.applyDrawable(leftLine, R.drawable.diamond_line_black);
                locked.addView(leftLine);
                AppCompatTextView lockedLabel = new AppCompatTextView(AchievementActivity.this);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                labelParams.weight = 2;
                lockedLabel.setGravity(Gravity.CENTER);
                lockedLabel.setLayoutParams(labelParams);
                lockedLabel.setText("Locked");
                lockedLabel.setTextSize(24f);
                lockedLabel.setTextColor(Color.rgb(43, 43, 43));
                lockedLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
                locked.addView(lockedLabel);
                ImageView rightLine = new ImageView(AchievementActivity.this);
                LinearLayout.LayoutParams rightLineParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rightLineParams.weight = 3;
                rightLine.setLayoutParams(rightLineParams);
                MyGlideApp.applyDrawable(rightLine, R.drawable.diamond_line_black);
                locked.addView(rightLine);
                return locked;
            } else {
                CellViews cellViews = new CellViews();

                // Text width is the screen width less two margins. In portrait at 1080, (1080 /
                // 15) * 2 = 144 gives a 936 px text width. In landscape at 1920, 1920 / 11.3 * 2 =
                // 339.8 is truncated in the subtraction, giving 1581.
                double cellLeftMargin = isLandscape ? width / 11.3 * 2 : (width / 15) * 2;
                final int textWidth = width - (int) cellLeftMargin;

                RelativeLayout cellL;
                // Both orientations pick the same builder. Plain entries use buildPlainCell with
                // the title or a question mark. Heroic entries use buildHiddenCell while not
                // completed, and buildRevealedCell, which sets its own title, once completed.
                if(isLandscape){
                    cellL = new RelativeLayout(AchievementActivity.this);
                    if(!achievement.heroic){
                        buildPlainCell(cellViews, cellL, textWidth, position);
                        if(achievement.completed){
                            cellViews.titleView.setText(achievement.title);
                        } else {
                            cellViews.titleView.setText("?");
                        }
                    } else {
                        if(!achievement.completed){
                            buildHiddenCell(cellViews, cellL, textWidth, position);
                            cellViews.titleView.setText("?");
                        } else {
                            buildRevealedCell(cellViews, cellL, textWidth, position);
                        }
                    }
                }
                else {
                    cellL = new RelativeLayout(AchievementActivity.this);
                    if(!achievement.heroic){
                        buildPlainCell(cellViews, cellL, textWidth, position);
                        if(achievement.completed){
                            cellViews.titleView.setText(achievement.title);
                        } else {
                            cellViews.titleView.setText("?");
                        }
                    } else {
                        if(!achievement.completed){
                            buildHiddenCell(cellViews, cellL, textWidth, position);
                            cellViews.titleView.setText("?");
                        } else {
                            buildRevealedCell(cellViews, cellL, textWidth, position);
                        }
                    }
                }


                // Every builder creates detailView, so the description can be set here for all
                // three kinds, hidden heroic rows included.
                cellViews.detailView.setText(achievement.description);

                cellViewList.add(cellViews);
                return cellL;
            }
        }

        /**
         * References to one row's views. subtitleView is set only for two-line revealed titles,
         * and dateView only for completed plain or revealed rows, so both can be null.
         */
        private class CellViews{
            public RelativeLayout container;
            public AppCompatTextView titleView;
            public AppCompatTextView subtitleView;
            public AppCompatTextView detailView;
            public AppCompatTextView dateView;
        }
    }
}

/*
 * Main-thread task that shows one achievement popup unless AchievementManager already records one
 * for it. It builds the popup through the activity, hides the given views until fadeOutAchievement
 * restores them, lets a click dismiss it and appends it to the shared recordList queue. An
 * achievement whose id lacks "unlockedAchievements" then triggers checkUnlockedAchievements, whose
 * callback shows any further unlocks the same way.
 */
package com.alnedor.walktoandroid;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AchievementPopup;
import app.walks.WalkDatabaseHelper;

class ShowAchievementRunnable implements Runnable {
    final AbstractAppActivity activity;
    final Achievement achievement;
    final ViewGroup group;
    final View[] views;
    final WalkDatabaseHelper database;
    ShowAchievementRunnable(AbstractAppActivity activity,Achievement achievement, ViewGroup group, View[] views, WalkDatabaseHelper database){
        this.activity = activity;
        this.achievement = achievement;
        this.group = group;
        this.views = views;
        this.database = database;
    }
    @Override
    public void run() {
        // recordList is static and is created here the first time any popup is queued.
        if (AchievementManager.recordList == null) {
            AchievementManager.recordList = new ArrayList<>();
        }
        if(!AchievementManager.containsRecord(achievement)) {
            final AchievementPopup popup = activity.createAchievementPopup(group, achievement);


            popup.hiddenViews = views;
            popup.achievement = achievement;
            // The new popup becomes current at once, so it replaces any older one as the target of
            // dispatchTouchEvent.
            activity.currentAchievementView = popup;
            if (views != null) {
                for (int i = 0; i < views.length; i++) {
                    views[i].setVisibility(View.INVISIBLE);
                }
            }
            popup.setOnClickListener(new AchievementClickListener(this,popup));


            AchievementManager.recordList.add(popup);
            if (!achievement.id.contains("unlockedAchievements")) {
                AchievementManager.checkUnlockedAchievements(activity.getApplicationContext(), database, new AchievementLoadCallback(this));

            }
        }
    }
}

/*
 * Callback passed to AchievementManager.checkUnlockedAchievements by ShowAchievementRunnable; each
 * achievement it reports is shown through the same activity's showAchievement, on its rootView,
 * with no views to hide.
 */
package com.alnedor.walktoandroid;

import android.view.ViewGroup;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;

class AchievementLoadCallback implements AchievementManager.AchievementCallback {
    final ShowAchievementRunnable runnable;
    AchievementLoadCallback(ShowAchievementRunnable runnable){
        this.runnable =runnable;
    }
    @Override
    public void onUnlocked(Achievement achievement) {
        runnable.activity.showAchievement((ViewGroup) runnable.activity.findViewById(R.id.rootView), achievement, null, AppStorage.getDatabase(runnable.activity.getApplicationContext()));
    }
}

/*
 * Click listener that ShowAchievementRunnable sets on each popup; a click fades that popup out of
 * the runnable's group through fadeOutAchievement, with no completion callback.
 */
package com.alnedor.walktoandroid;

import android.view.View;

import app.walks.AchievementPopup;

class AchievementClickListener implements View.OnClickListener {
    final ShowAchievementRunnable runnable;
    final AchievementPopup popup;

    AchievementClickListener(ShowAchievementRunnable runnable, AchievementPopup popup) {
        this.runnable = runnable;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        runnable.activity.fadeOutAchievement(popup, runnable.group, null);
    }
}

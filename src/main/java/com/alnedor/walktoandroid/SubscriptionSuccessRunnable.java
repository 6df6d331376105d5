/*
 * After a subscription succeeds, rebuilds the walk list at the saved scroll position and hides
 * loading. It then shows a success dialog whose callback is SubscriptionSuccessTask, which carries
 * the achievements.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;

import java.util.Timer;

import app.walks.Achievement;

class SubscriptionSuccessRunnable implements Runnable {
    final LibraryActivity activity;
    final Achievement[] achievements;

    SubscriptionSuccessRunnable(LibraryActivity activity, Achievement[] achievements) {
        this.activity = activity;
        this.achievements = achievements;
    }

    
    public void run() {
        activity.refreshWalks.run();
        activity.walksListView.setScrollY(activity.scrollPosition);
        activity.hideLoading();
        // Shared with SubscriptionSuccessTask, which sets it to true when the dialog's callback
        // runs.
        final boolean[] finished = new boolean[]{false};
        Timer timer = new Timer();
        AlertDialog dialog = activity.showDialogWithCallback("Subscription successful", "Thank you for subscribing. Happy adventuring!", new SubscriptionSuccessTask(this, finished), false);
        timer.scheduleAtFixedRate(new SubscriptionDialogTimerTask(this, dialog, timer), 500, 500);
        // The subscribing flag is cleared only after the dialog and its timer are set up.
        activity.subscribing = false;
    }
}

/*
 * Callback of the subscription-success dialog. It first sets the shared finished flag. If the
 * activity is resumed, it shows each non-null achievement on the root view. Otherwise it hands the
 * achievements to SubscriptionManager.downloadChapters.
 */
package com.alnedor.walktoandroid;

import android.view.ViewGroup;

import app.walks.AppStorage;
import app.walks.SubscriptionManager;

class SubscriptionSuccessTask implements Runnable {
    final SubscriptionSuccessRunnable successRunnable;
    final boolean[] finished;

    SubscriptionSuccessTask(SubscriptionSuccessRunnable successRunnable, boolean[] finished) {
        this.successRunnable = successRunnable;
        this.finished = finished;
    }

    
    public void run() {
        finished[0] = true;
        if (successRunnable.activity.resumed) {
            // A null achievements array shows nothing, and null entries in the array are skipped.
            if (successRunnable.achievements != null) {
                for (int i = 0; i < successRunnable.achievements.length; i++) {
                    if (successRunnable.achievements[i] != null) {
                        successRunnable.activity.showAchievement((ViewGroup) successRunnable.activity.findViewById(com.alnedor.walktoandroid.R.id.rootView), successRunnable.achievements[i], null, AppStorage.getDatabase(successRunnable.activity.getApplicationContext()));
                    }
                }
                return;
            }
            return;
        }
        // Reached only when the activity is not resumed; the resumed path returns before this
        // line, whether or not there are achievements.
        SubscriptionManager.downloadChapters(successRunnable.activity.getApplicationContext(), successRunnable.achievements);
    }
}

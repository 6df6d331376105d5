/*
 * Updates the walk screen for one waypoint by posting work to the main looper. For a completed
 * waypoint it looks up the chapter by number in the selected walk and posts FinishedLabelRunnable;
 * otherwise it posts ShowLabelsRunnable. In both cases UpdateProgressRunnable follows and clears
 * WalkActivity.waypointHandled, and the catch block clears that flag when an exception cuts this
 * short.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Waypoint;

class ShowDistanceRunnable implements Runnable {
    /**
     * Chapter number, combined with the selected walk's id to find the stage.
     */
    final int number;
    final boolean showProgress;
    final WalkActivity activity;
    /**
     * Step count that UpdateProgressRunnable shows over the waypoint's computeSteps total.
     */
    final double steps;
    final Waypoint waypoint;

    ShowDistanceRunnable(WalkActivity activity, Waypoint waypoint, int number, boolean showProgress, double steps) {
        this.activity = activity;
        this.waypoint = waypoint;
        this.number = number;
        this.showProgress = showProgress;
        this.steps = steps;
    }

    @Override
    public void run() {
        try {
            if (waypoint.completed) {
                Stage stage = AppStorage.getDatabase(activity.getApplicationContext()).getChapter(number, StepTracker.getSelectedWalk(activity.getApplicationContext()).walkId);
                new Handler(Looper.getMainLooper()).post(new FinishedLabelRunnable(this, stage));
            }
            else {
                new Handler(Looper.getMainLooper()).post(new ShowLabelsRunnable(this));
            }
            // All three posts go to the same main-looper queue, so the progress update runs after
            // the label runnable posted above.
            new Handler(Looper.getMainLooper()).post(new UpdateProgressRunnable(this));
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("setDistanceTextView is null");
            e.printStackTrace();
            WalkActivity.waypointHandled = false;
        }
    }
}
